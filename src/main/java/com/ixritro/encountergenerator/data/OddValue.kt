/*
 * Immutable record of a named integer with a tier and descriptions.
 */
package com.ixritro.encountergenerator.data

data class OddValue(
    val name: String,
    val value: Int,
    val tier: Int,
    val descriptions: List<String>)
