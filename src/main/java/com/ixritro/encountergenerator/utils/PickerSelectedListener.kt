/*
 * Callback that reports a picker choice as its string value and position.
 */
package com.ixritro.encountergenerator.utils

interface PickerSelectedListener {
    fun onPickerSelection(value: String, position: Int)
}
