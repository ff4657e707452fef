/*
 * Turns hazard JSON into objects, keeps the hazards that match an environment, and randomly picks
 * one with a newly rolled placement description.
 */
package com.ixritro.encountergenerator.utils

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixritro.encountergenerator.data.Hazard
import java.lang.reflect.Type

fun hazardsToList(jsonHazards: String) : List<Hazard> {
    // The TypeToken keeps the generic element type, so Gson builds Hazard objects.
    val type: Type = object : TypeToken<List<Hazard>>() {}.type
    return Gson().fromJson(jsonHazards, type)
}

fun filterHazards(environment: String, hazards: List<Hazard>) : MutableList<Hazard> {
    val tempHazards = mutableListOf<Hazard>()
    for (hazard in hazards) {
        // Matching uses contains on the hazard's environment, not equality.
        if (hazard.environment.contains(environment)) tempHazards.add(hazard)
    }
    return tempHazards
}

fun generateHazard(filteredHazards: List<Hazard>) : Hazard? {
    if (filteredHazards.isEmpty()) return null
    // Even when there are candidates, a hazard appears only when roll(10) exceeds 6; otherwise the
    // result is null.
    return if (roll(10) > 6) {
        val index = rollIndex(filteredHazards.size)
        Log.d("index", index.toString())
        // A copy carries the placement, so encounters that pick the same hazard keep their own.
        filteredHazards[index].copy(placement = rollPlacement())
    } else null
}

fun rollPlacement() : String {
    // Any roll outside 1 to 5 falls through to the whole-area text; in the first case, a roll(4)
    // of 3 gives a 15ft radius.
    return when (roll(6)) {
        1 -> "Covers a single patch not bigger than ${roll(4) * 5}ft radius"
        2 -> "Covers ${roll(5) + 1} sparse patches"
        3 -> "Covers one-third of the encounter area"
        4 -> "Covers half the encounter area"
        5 -> "Covers two-thirds of the encounter area"
        else -> "Covers all of the encounter area"
    }
}
