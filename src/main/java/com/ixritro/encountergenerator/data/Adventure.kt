/*
 * Pairs travel days with travel scenes, each list starting empty.
 */
package com.ixritro.encountergenerator.data

data class Adventure(
    var travel: List<TravelDay> = arrayListOf(),
    var travelSeed: List<TravelScene> = arrayListOf(),

)
