/*
 * Callback for a tapped creature, giving its index and the creature.
 */
package com.ixritro.encountergenerator.utils

import com.ixritro.encountergenerator.data.Creature

interface CreatureClickListener {

    fun onCreatureClicked(clickedItemIndex: Int, creature: Creature)
}
