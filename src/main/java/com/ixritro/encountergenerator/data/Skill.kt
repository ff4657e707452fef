/*
 * Pairs a skill's name with its modifier under the Gson keys "Name" and "Modifier"; the modifier
 * defaults to "0".
 */
package com.ixritro.encountergenerator.data

import com.google.gson.annotations.SerializedName

data class Skill(
    @SerializedName("Name") var name : String = "",
    @SerializedName("Modifier") var modifier : String = "0",
) : java.io.Serializable
