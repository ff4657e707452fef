/*
 * Holds one legendary action as a serializable record.
 */
package com.ixritro.encountergenerator.data

import java.io.Serializable

data class LegendaryAction(
    override var Name: String = "",
    override var Content: String = "",
    override var Usage: String = "",
    @Transient override var toHit: String = "",
    @Transient override var damage: String = "",
    @Transient override var additionalDamage: String = "",
): BlueprintOld(), Serializable {
}
