package com.ixritro.encountergenerator.data

/**
 * Modifier is held as text and defaults to "0", unlike Save.
 */
data class Skill(
    var Name : String = "",
    var Modifier : String = "0",
) : java.io.Serializable
