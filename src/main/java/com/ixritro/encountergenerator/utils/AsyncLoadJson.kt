/*
 * Runs a supplied Context-to-String loader off the main thread and passes the text to the listener
 * on the main thread; construction starts the task.
 */
package com.ixritro.encountergenerator.utils

import android.content.Context
import android.os.AsyncTask

class AsyncLoadJson(
    context: Context,
    private val genericLoad: (Context) -> String,
    private val listener: (String) -> Unit
) : AsyncTask<Context, Unit, String>() {

    init {
        this.execute(context)
    }

    override fun doInBackground(vararg context: Context): String {
        val jsonResult = genericLoad(context[0])
        // Whitespace-only text is passed on as an empty string.
        if (jsonResult.isBlank()) return ""
        return jsonResult
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        listener(result!!)
    }
}
