/*
 * A named action with its text and usage; toHit, damage and additionalDamage are transient, so
 * serialization skips them.
 */
package com.ixritro.encountergenerator.data

import java.io.Serializable

data class Action(
    override var Name: String = "",
    override var Content: String = "",
    override var Usage: String = "",
    @Transient
    override var toHit: String = "",
    @Transient
    override var damage: String = "",
    @Transient
    override var additionalDamage: String = ""
) : BlueprintOld(), Serializable
