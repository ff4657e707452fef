/*
 * Callback that receives a finished encounter from the generation task.
 */
package com.ixritro.encountergenerator.utils

import com.ixritro.encountergenerator.data.Encounter

interface EncounterGeneratedListener {

    fun onEncounterReady(result: Encounter)

}
