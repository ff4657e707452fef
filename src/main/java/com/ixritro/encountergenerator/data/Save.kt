package com.ixritro.encountergenerator.data

/**
 * Modifier is held as text and defaults to empty, not "0".
 */
data class Save(
    var Name : String = "",
    var Modifier : String = "",
) : java.io.Serializable
