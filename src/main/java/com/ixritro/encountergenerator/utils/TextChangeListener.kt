/*
 * Callback that receives the new text each time it changes.
 */
package com.ixritro.encountergenerator.utils

interface TextChangeListener {
    fun onTextChange(text: String)
}
