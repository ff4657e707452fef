/*
 * Reads the saved monsters text in the background, then parses it into a JSON array on the main
 * thread for the listener.
 */
package com.ixritro.encountergenerator.utils

import android.content.Context
import android.os.AsyncTask
import org.json.JSONArray

class AsyncLoadMyMonsters(private val listener: AsyncJsonListener) :
    AsyncTask<Context, Unit, String>() {

    override fun doInBackground(vararg context: Context): String {
        return loadMyMonsters(context[0])
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // Blank text is sent as an empty array instead of being parsed.
        if (result!!.isBlank()) {
            listener.onJsonReady(JSONArray())
        } else listener.onJsonReady(JSONArray(result))
    }
}
