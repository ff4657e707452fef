package com.ixritro.encountergenerator.data

import java.io.Serializable

data class Abilities (
     var Str : String = "",
     var Dex : String ="",
     var Con : String = "",
     var Int : String = "",
     var Wis : String = "",
     var Cha : String = ""
): Serializable  {
       /**
        * Ignores the receiver and returns a new instance with every score set to "0".
        */
       fun newNonEmpty() : Abilities {
           return Abilities().apply {
               this.Str = "0"
               this.Dex = "0"
               this.Con = "0"
               this.Int = "0"
               this.Wis = "0"
               this.Cha = "0"
           }
       }


}
