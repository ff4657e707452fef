/*
 * Mutable, serializable bundle of party size and level, environment (default forest), hazards, and
 * string-keyed monster lists.
 */
package com.ixritro.encountergenerator.data

import java.io.Serializable
import java.util.ArrayList

data class EncounterCreationDataMonster @JvmOverloads constructor(
    var result: List<Pair<String, List<Monster>>> = ArrayList(),
    var heroesNumber: Int = 0,
    var heroesLevel : Int = 0,
    var environment : String = "forest",
    var hazards: List<Hazard> = ArrayList()
): Serializable
