/*
 * Monster search predicates. An empty query matches every monster; otherwise the lowercased field
 * must contain the query exactly as given.
 */
package com.ixritro.encountergenerator.utils

import com.ixritro.encountergenerator.data.Monster

fun matchMonsterName(monster: Monster, name: String): Boolean{
    return if (name.isEmpty()) true else monster.name.toLowerCase().contains(name)
}

fun matchMonsterType(monster: Monster, type: String): Boolean{
    return if (type.isEmpty()) true else monster.type.toLowerCase().contains(type)
}
