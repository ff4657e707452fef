/*
 * Enumerates two monster fields, NAME and CR, as constants.
 */
package com.ixritro.encountergenerator.utils

enum class MonsterField {
    NAME, CR
}
