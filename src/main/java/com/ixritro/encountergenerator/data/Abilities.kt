/*
 * Stores the six ability scores as strings that default to empty, each mapped by Gson to a
 * capitalized JSON key.
 */
package com.ixritro.encountergenerator.data

import java.io.Serializable
import com.google.gson.annotations.SerializedName

data class Abilities (
     @SerializedName("Str") var str : String = "",
     @SerializedName("Dex") var dex : String ="",
     @SerializedName("Con") var con : String = "",
     @SerializedName("Int") var int : String = "",
     @SerializedName("Wis") var wis : String = "",
     @SerializedName("Cha") var cha : String = ""
): Serializable  {
       /**
        * Ignores the receiver's values and builds a fresh instance with every score set to "0", so
        * no score is left empty.
        */
       fun newNonEmpty() : Abilities {
           return Abilities().apply {
               this.str = "0"
               this.dex = "0"
               this.con = "0"
               this.int = "0"
               this.wis = "0"
               this.cha = "0"
           }
       }


}
