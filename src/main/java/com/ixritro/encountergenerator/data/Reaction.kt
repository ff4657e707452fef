/*
 * Holds a reaction's name, text and usage as a serializable record; its three attack fields are
 * transient, so Java serialization leaves them out.
 */
package com.ixritro.encountergenerator.data

data class Reaction(
    override var Name : String = "",
    override var Content : String = "",
    override var Usage : String = "",
    @Transient
    override var toHit: String = "",
    @Transient
    override var damage: String = "",
    @Transient
    override var additionalDamage: String = "",
) : BlueprintOld(), java.io.Serializable
