/*
 * Holds one hazard as a serializable record of plain strings.
 */
package com.ixritro.encountergenerator.data

import java.io.Serializable

/**
 * Every field has a default, so a no-argument build works; rarity starts as "1".
 */
data class Hazard(
    var id: String = "",
    var imagePath: String = "",
    var name: String = "",
    var description: String = "",
    var sighting: String = "",
    var effect: String = "",
    var placement: String = "",
    var rarity: String = "1",
    var environment: String = "")
    : Serializable {
}
