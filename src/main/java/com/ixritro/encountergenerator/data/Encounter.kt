/*
 * Serializable, mutable record of one generated encounter.
 */
package com.ixritro.encountergenerator.data

import java.io.Serializable
import java.util.ArrayList

data class Encounter @JvmOverloads constructor(
    var title: String?,
    var creatures: ArrayList<Creature> = ArrayList(),
    var difficulty: String?,
    var xp: Int,
    var adjustedXp: Int,
    var description: String = "",
    var environment: String?,
    var hazard: Hazard? = null,
    var distance: String = "",
    var loot: String = "",
    var weather: String = "",
): Serializable
