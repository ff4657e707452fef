/*
 * Deletes one monster from the saved monsters off the main thread. The saved text is loaded, with
 * blank text counting as an empty array, and parsed into a list; the entry matching by id is
 * removed, and the list is serialized again and written back.
 */
package com.ixritro.encountergenerator.utils

import android.content.Context
import android.os.AsyncTask
import com.google.gson.Gson
import com.ixritro.encountergenerator.data.Monster
import org.json.JSONArray

class AsyncDeleteMonster(private val monster: Monster) : AsyncTask<Context, Unit, Unit>() {

    override fun doInBackground(vararg params: Context) {
        val stringMonsters = loadMyMonsters(params[0])
        val jsonMonsters = if (stringMonsters.isBlank()) JSONArray() else JSONArray(stringMonsters)
        val monsterList = monstersJsonToList(jsonMonsters)
        val existingMonster = monsterList.find { it.id == monster.id }
        val monsterIndex = monsterList.indexOf(existingMonster)
        // A missing id leaves storage untouched.
        if (monsterIndex == -1) {
            return
        } else {
            monsterList.removeAt(monsterIndex)
        }
        val monsterToWrite = Gson().toJson(monsterList)
        writeMonstersList(monsterToWrite)
    }

}
