/*
 * Pairs a display label with its value, both as mutable strings.
 */
package com.ixritro.encountergenerator.data

data class LabelAndValue(
    var label: String = "",
    var value: String = ""
)
