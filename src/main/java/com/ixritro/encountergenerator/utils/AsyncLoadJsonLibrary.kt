/*
 * Loads a JSON array from a resource in the background; callers execute the task with an Activity
 * and receive the array on the main thread.
 */
package com.ixritro.encountergenerator.utils

import android.app.Activity
import android.os.AsyncTask
import org.json.JSONArray

class AsyncLoadJsonLibrary(
    private val resource: Int,
    private val listener: AsyncJsonListener
) : AsyncTask<Activity, Unit, JSONArray>() {

    override fun doInBackground(vararg params: Activity): JSONArray? {
        return loadJSONLibrary(params[0], resource)
    }

    override fun onPostExecute(result: JSONArray?) {
        super.onPostExecute(result)
        // A null load still reaches the listener, as an empty array.
        if (result == null) {
            listener.onJsonReady(JSONArray())
        } else {
            listener.onJsonReady(result)
        }
    }
}
