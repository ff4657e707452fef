/*
 * Monster is a mutable, Java-serializable stat block that Gson fills by mapping the capitalised
 * JSON keys onto its properties. Every property has a default, so the no-argument primary
 * constructor yields an empty monster. Both secondary constructors start from that empty monster
 * and then overwrite a few fields: one makes a fresh monster from a name and challenge, the other
 * builds one from summary values.
 */
package com.ixritro.encountergenerator.data

import com.ixritro.encountergenerator.utils.generateNewId
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * All properties sit in the data class constructor, so equals, hashCode and copy compare every
 * field, including id. Mutating a monster stored in a hash-based collection therefore changes its
 * hash.
 */
data class Monster(

    var id : String = ""

    ,@SerializedName("Name") var name : String = ""

    ,@SerializedName("Challenge") var challenge : String = ""

    ,@SerializedName("Source") var source : String = "n/d"

    // "Huge Aberration, Chaotic Evil"
    ,@SerializedName("Type") var type : String = ""

    ,@SerializedName("HP") var hp : HP = HP()

    ,@SerializedName("AC") var ac : AC = AC()

    // Dex modifier + Cd Saga + others if modified by Traits
    ,@SerializedName("InitiativeModifier") var initiativeModifier : String = ""

    // 40 feet, 40 feet Fly
    ,@SerializedName("Speed") var speed : List<String> = ArrayList()

    ,@SerializedName("Abilities") var abilities : Abilities = Abilities()

    // Fire
    ,@SerializedName("DamageVulnerabilities") var damageVulnerabilities : List<String> = ArrayList()

    // Fire
    ,@SerializedName("DamageResistances") var damageResistances : List<String> = ArrayList()

    // CUALQUIERA!
    ,@SerializedName("DamageImmunities") var damageImmunities : List<String> = ArrayList()

    // Frightened, Paralyzed, Poisoned, Blinded, Unconscious
    ,@SerializedName("ConditionImmunities") var conditionImmunities : List<String> = ArrayList()

    // Save proficiencies
    ,@SerializedName("Saves") var saves : List<Save> = ArrayList()

    // Skills proficiencies
    ,@SerializedName("Skills") var skills : List<Skill> = ArrayList()

    // REVISAR PASIVE PERCEPTION
    // darkvision 120 ft., passive Perception 10
    ,@SerializedName("Senses") var senses : List<String> = ArrayList()

    ,@SerializedName("Languages") var languages : List<String> = ArrayList()

    // REVISAR TIPO
    ,@SerializedName("Traits") var traits : List<Blueprint2> = ArrayList()

    // REVISAR TIPO
    ,@SerializedName("Actions") var actions : List<Blueprint2> = ArrayList()

    ,@SerializedName("Reactions") var reactions : List<Blueprint2> = ArrayList()

    ,@SerializedName("LegendaryActions") var legendaryActions : List<Blueprint2> = ArrayList()

    ,@SerializedName("Description") var description: String = ""

    ,@SerializedName("Unique") var unique : Boolean = false

    // Mountain, Arctic, Grassland, etc.
    ,@SerializedName("Environment") var environment : List<String> = ArrayList()

    // Warbands, Abominations, Wizards Tower, etc
    ,@SerializedName("GroupTags") var groupTags : String = ""

    ,var imageUrl: String = ""

    ,var proficiency : String = "2"
): Serializable {

    //Constructor for new, empty monsters
    constructor(name: String, challenge:String) : this() {
        // Unlike the other secondary constructor, the id here comes from generateNewId rather than
        // the caller.
        this.id = generateNewId()
        this.name = name
        this.challenge = challenge
    }

    constructor(id: String, name:String, challenge: String, dexterityValue: String, ac:AC, hp:HP, sizeTypeAlignment:String):this() {
        this.id = id
        this.name = name
        this.challenge = challenge
        // The combined size, type and alignment text goes into type, matching the "Huge
        // Aberration, Chaotic Evil" format.
        this.type = sizeTypeAlignment
        this.hp = hp
        this.ac = ac
        // abilities must be replaced before dex is assigned; reversing the two lines would discard
        // the dexterity value.
        this.abilities = Abilities().newNonEmpty()
        this.abilities.dex = dexterityValue
    }
}
