/*
 * Callbacks carrying the adapter position of a changed or deleted seed.
 */
package com.ixritro.encountergenerator.travelCalendar

interface TravelSeedListener {
    fun onSeedChanged(position: Int)
    fun onSeedDelete(position: Int)
}
