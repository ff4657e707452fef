/*
 * Removes one hazard from the stored hazard list in the background: it loads the saved JSON text,
 * turns it into a list, drops the entry whose id matches and writes the list back as Gson JSON.
 */
package com.ixritro.encountergenerator.utils

import android.content.Context
import android.os.AsyncTask
import com.google.gson.Gson
import com.ixritro.encountergenerator.data.Hazard
import org.json.JSONArray

class AsyncDeleteHazard(private val hazard: Hazard) : AsyncTask<Context, Unit, Unit>() {

    override fun doInBackground(vararg params: Context) {
        val stringHazards = loadMyHazards(params[0])
        val jsonHazards = if (stringHazards.isBlank()) JSONArray() else JSONArray(stringHazards)
        val hazardList = hazardsJsonToList(jsonHazards)
        val existingHazard = hazardList.find { it.id == hazard.id }
        val hazardIndex = hazardList.indexOf(existingHazard)
        // When no stored hazard has this id, the stored list is not rewritten.
        if (hazardIndex == -1) {
            return
        } else {
            hazardList.removeAt(hazardIndex)
        }
        val hazardToWrite = Gson().toJson(hazardList)
        writeHazardsList(hazardToWrite)
    }

}
