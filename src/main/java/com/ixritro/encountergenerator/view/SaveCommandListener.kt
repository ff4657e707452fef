/*
 * Single-method callback, onSave, which takes no arguments and returns nothing.
 */
package com.ixritro.encountergenerator.view

interface SaveCommandListener {
     fun onSave()
}
