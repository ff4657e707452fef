/*
 * Holds an armor class value and its notes as text, under capitalized JSON keys.
 */
package com.ixritro.encountergenerator.data

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class AC(
    @SerializedName("Value") var value: String = "",
    @SerializedName("Notes") var notes: String = ""
) : Serializable
