package com.ixritro.encountergenerator.data

import java.io.Serializable

/**
 * Both fields default to empty strings, so AC() needs no arguments.
 */
data class AC(
    var Value: String = "",
    var Notes: String = ""
) : Serializable
