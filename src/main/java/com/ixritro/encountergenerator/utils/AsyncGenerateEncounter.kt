/*
 * Builds an encounter off the main thread from the given creation data and difficulty, which is
 * RANDOM unless stated, then hands the encounter to the listener on the main thread.
 */
package com.ixritro.encountergenerator.utils

import android.content.Context
import android.os.AsyncTask
import com.ixritro.encountergenerator.data.Encounter
import com.ixritro.encountergenerator.data.EncounterCreationDataMonster

class AsyncGenerateEncounter(
    val context: Context,
    private val encounterCreationData: EncounterCreationDataMonster,
    private val encounterDifficulty: EncounterDifficulty = EncounterDifficulty.RANDOM,
    private val listener: EncounterGeneratedListener
) : AsyncTask<Unit, Unit, Encounter>() {

    /**
     * Constructing the task starts it; a second execute on the same instance throws.
     */
    init {
        this.execute()
    }

    override fun doInBackground(vararg params: Unit?): Encounter {
        return generateEncounter(
            context,
            encounterCreationData,
            encounterDifficulty
        )
    }

    override fun onPostExecute(result: Encounter?) {
        listener.onEncounterReady(result!!)
    }

}
