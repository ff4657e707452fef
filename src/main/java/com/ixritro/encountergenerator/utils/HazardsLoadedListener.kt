/*
 * Callback that receives the hazards once they have been loaded.
 */
package com.ixritro.encountergenerator.utils

import com.ixritro.encountergenerator.data.Hazard

interface HazardsLoadedListener {

    fun onHazardsLoaded(hazardsList: ArrayList<Hazard>)

}
