/*
 * Hit-point value and notes held as strings, which Gson maps to the capitalized JSON keys Value
 * and Notes.
 */
package com.ixritro.encountergenerator.data

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class HP(
    @SerializedName("Value") var value: String = "",
    @SerializedName("Notes") var notes: String = ""
): Serializable
