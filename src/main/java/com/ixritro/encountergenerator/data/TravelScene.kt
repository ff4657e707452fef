/*
 * Mutable travel settings (environment, days, party size and level) with defaults; clone returns a
 * shallow field-by-field copy.
 */
package com.ixritro.encountergenerator.data

class TravelScene(var environment: String = "forest",
                  var daysOfTravel: Int = 1,
                  var partyNumber: Int = 4,
                  var partyLvl: Int = 1)
    : Cloneable {

    public override fun clone(): TravelScene {
        return super.clone() as TravelScene
    }

}
