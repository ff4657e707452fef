/*
 * Pairs a save's name with its modifier, which Gson maps to the JSON keys "Name" and "Modifier".
 */
package com.ixritro.encountergenerator.data

import com.google.gson.annotations.SerializedName

data class Save(
    @SerializedName("Name") var name : String = "",
    @SerializedName("Modifier") var modifier : String = "",
) : java.io.Serializable
