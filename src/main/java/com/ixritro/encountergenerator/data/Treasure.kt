/*
 * Serializable holder of four text fields for a treasure, each defaulting to an empty string.
 */
package com.ixritro.encountergenerator.data

import java.io.Serializable

data class Treasure(var coins: String = "",
                    var gems: String = "",
                    var art: String = "",
                    var items: String = "")
    : Serializable
