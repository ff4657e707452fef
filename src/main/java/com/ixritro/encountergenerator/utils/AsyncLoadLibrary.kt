/*
 * Reads a library resource as text in the background, using the monsters_base resource by default,
 * and gives the text to the listener; callers must execute the task with a Context.
 */
package com.ixritro.encountergenerator.utils

import android.content.Context
import android.os.AsyncTask
import com.ixritro.encountergenerator.R

class AsyncLoadLibrary(
    val resource: Int = R.raw.monsters_base,
    private val listener: (String) -> Unit
) : AsyncTask<Context, Unit, String>() {

    override fun doInBackground(vararg params: Context): String? {
        return loadLibrary(params[0], resource)
    }

    override fun onPostExecute(result: String?) {
        listener(result!!)
    }
}
