/*
 * Holds one travel day's weather, environment, optional encounter and text, with party size and
 * level defaulting to four heroes at level 1.
 */
package com.ixritro.encountergenerator.data

data class TravelDay
(
    var dayNumber : Int = 0,
    var weather : String = "",
    var environment : String = "",
    val isLabel : Boolean = false,
    var encounter : Encounter? = null,
    var title : String = "",
    var description : String = "",
    var heroesNumber : Int = 4,
    var heroesLevel : Int = 1,
)
