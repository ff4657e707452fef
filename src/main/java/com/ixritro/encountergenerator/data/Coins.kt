/*
 * Mutable counts of five coin kinds, each defaulting to zero.
 */
package com.ixritro.encountergenerator.data

data class Coins(
    var cp: Int = 0,
    var sp: Int = 0,
    var ep: Int = 0,
    var gp: Int = 0,
    var pp: Int = 0
)
