/*
 * Five constants; declaration order sets the ordinals, CP 0 through PP 4.
 */
package com.ixritro.encountergenerator.data

enum class Values {
    CP, SP, EP, GP, PP
}
