package com.ixritro.encountergenerator.data

import java.io.Serializable

/**
 * Both fields are held as text, so nothing here parses or checks them.
 */
data class HP(
    var Value: String = "",
    var Notes: String = ""
): Serializable
