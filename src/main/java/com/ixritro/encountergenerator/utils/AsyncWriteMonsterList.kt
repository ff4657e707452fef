/*
 * Writes monster JSON that is already serialized, in the background; callers must execute the
 * task.
 */
package com.ixritro.encountergenerator.utils

import android.os.AsyncTask

class AsyncWriteMonsterList(private val stringMonster: String) : AsyncTask<Unit, Unit, Unit>() {
    override fun doInBackground(vararg params: Unit) {
        writeMonstersList(stringMonster)
    }
}
