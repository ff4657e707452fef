/*
 * Saves one hazard into the stored hazard list in the background, replacing any entry with the
 * same id or appending it otherwise, then rewrites the whole list as Gson JSON.
 */
package com.ixritro.encountergenerator.utils

import android.content.Context
import android.os.AsyncTask
import com.google.gson.Gson
import com.ixritro.encountergenerator.data.Hazard
import org.json.JSONArray

class AsyncWriteMyHazards(private val hazard: Hazard) : AsyncTask<Context, Unit, Unit>() {

    override fun doInBackground(vararg params: Context) {
        val stringHazards = loadMyHazards(params[0])
        val jsonHazards = if (stringHazards.isBlank()) JSONArray() else JSONArray(stringHazards)
        val hazardList = hazardsJsonToList(jsonHazards)
        val existingHazard = hazardList.find { it.id == hazard.id }
        val hazardIndex = hazardList.indexOf(existingHazard)
        // A new id is appended; a matching id is replaced in place and keeps its position.
        if (hazardIndex == -1) {
            hazardList.add(hazard)
        } else {
            hazardList.set(hazardIndex, hazard)
        }
        val hazardToWrite = Gson().toJson(hazardList)
        writeHazardsList(hazardToWrite)
    }

}
