/*
 * Callbacks for saving a monster: startMonsterSave, and onMonsterSave, which receives the Monster.
 */
package com.ixritro.encountergenerator.utils

import com.ixritro.encountergenerator.data.Monster

interface NewMonsterListener{

    fun onMonsterSave(monster: Monster)

    fun startMonsterSave()
}
