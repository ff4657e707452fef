/*
 * Callback that receives a parsed JSON array once a load finishes.
 */
package com.ixritro.encountergenerator.utils

import org.json.JSONArray

interface AsyncJsonListener {

    fun onJsonReady(result: JSONArray)
}
