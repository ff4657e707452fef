/*
 * Describes a stat-block entry by name, content and usage under capitalized JSON keys, matching
 * BlueprintOld's fields without extending it.
 */
package com.ixritro.encountergenerator.data

import java.io.Serializable
import com.google.gson.annotations.SerializedName

/**
 * The three transient fields are not written out when an instance is serialized.
 */
data class Blueprint2 (
    @SerializedName("Name") var name: String = "", //can be name of attack, trait, reaction, etc.
    @SerializedName("Content") var content : String = "",
    @SerializedName("Usage") var usage : String = "",
    @Transient
    var toHit : String = "",
    @Transient
    var damage: String = "",
    @Transient
    var additionalDamage: String = ""
    ) : Serializable
