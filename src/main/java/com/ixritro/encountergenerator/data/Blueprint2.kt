package com.ixritro.encountergenerator.data

import java.io.Serializable

/**
 * Same fields as BlueprintOld; toHit, damage and additionalDamage are skipped when serialized.
 */
data class Blueprint2 (
    var Name: String = "", //can be name of attack, trait, reaction, etc.
    var Content : String = "",
    var Usage : String = "",
    @Transient
    var toHit : String = "",
    @Transient
    var damage: String = "",
    @Transient
    var additionalDamage: String = ""
    ) : Serializable
