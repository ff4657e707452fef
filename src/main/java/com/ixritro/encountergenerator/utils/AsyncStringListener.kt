/*
 * Callback that receives a loaded string once a task finishes.
 */
package com.ixritro.encountergenerator.utils

interface AsyncStringListener {

    fun onStringReady(result: String)
}
