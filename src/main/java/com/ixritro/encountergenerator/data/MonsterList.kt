/*
 * Wraps a Monster list; the reference is fixed, but its contents remain mutable.
 */
package com.ixritro.encountergenerator.data

import java.util.ArrayList

data class MonsterList(
    val elements: ArrayList<Monster>,
)
