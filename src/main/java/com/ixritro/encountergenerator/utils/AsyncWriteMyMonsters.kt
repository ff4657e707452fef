/*
 * Adds or updates one monster in the saved monster list off the main thread. Blank saved text
 * counts as an empty array, the list is searched by id, and the full list is serialized again and
 * written back.
 */
package com.ixritro.encountergenerator.utils

import android.content.Context
import android.os.AsyncTask
import com.google.gson.Gson
import com.ixritro.encountergenerator.data.Monster
import org.json.JSONArray

class AsyncWriteMyMonsters(private val monster: Monster) : AsyncTask<Context, Unit, Unit>() {

    override fun doInBackground(vararg params: Context) {
        val stringMonsters = loadMyMonsters(params[0])
        val jsonMonsters = if (stringMonsters.isBlank()) JSONArray() else JSONArray(stringMonsters)
        val monsterList = monstersJsonToList(jsonMonsters)
        val existingMonster = monsterList.find { it.id == monster.id }
        val monsterIndex = monsterList.indexOf(existingMonster)
        // Without an id match, the monster is appended at the end.
        if (monsterIndex == -1) {
            monsterList.add(monster)
        } else {
            monsterList.set(monsterIndex, monster)
        }
        val monsterToWrite = Gson().toJson(monsterList)
        writeMonstersList(monsterToWrite)
    }

}
