/*
 * Writes the content to the named file in the background as soon as the task is constructed, then
 * notifies the optional listener.
 */
package com.ixritro.encountergenerator.utils

import android.os.AsyncTask
import com.ixritro.encountergenerator.data.MonstersDbUtilities

class AsyncWriteFileOnStorage(
    private val filename: String,
    private val content: String,
    private val listener: MonstersDbUtilities.AsyncTaskCompletedListener?
) : AsyncTask<Unit, Unit, Unit>() {

    init {
        execute()
    }

    override fun doInBackground(vararg params: Unit) {
        writeFileOnStorage(filename, content)
    }

    override fun onPostExecute(result: Unit?) {
        if (listener != null) {
            // The callback only signals completion; no data is passed.
            listener.onMonstersReady(null)
        }
    }
}
