package com.ixritro.encountergenerator.data

import com.ixritro.encountergenerator.utils.generateNewId
import java.io.Serializable

/**
 * Every property has a default, so a no-arg constructor exists and both secondary constructors
 * build on it. Being Serializable, each property's type must also be Serializable or writing a
 * Monster fails.
 */
data class Monster(

    var id : String = ""

    ,var Name : String = ""

    ,var Challenge : String = ""

    ,var Source : String = "n/d"

    // "Huge Aberration, Chaotic Evil"
    ,var Type : String = ""

    ,var HP : HP = HP()

    ,var AC : AC = AC()

    // Dex modifier + Cd Saga + others if modified by Traits
    ,var InitiativeModifier : String = ""

    // 40 feet, 40 feet Fly
    ,var Speed : List<String> = ArrayList()

    ,var Abilities : Abilities = Abilities()

    // Fire
    ,var DamageVulnerabilities : List<String> = ArrayList()

    // Fire
    ,var DamageResistances : List<String> = ArrayList()

    // CUALQUIERA!
    ,var DamageImmunities : List<String> = ArrayList()

    // Frightened, Paralyzed, Poisoned, Blinded, Unconscious
    ,var ConditionImmunities : List<String> = ArrayList()

    // Save proficiencies
    ,var Saves : List<Save> = ArrayList()

    // Skills proficiencies
    ,var Skills : List<Skill> = ArrayList()

    // REVISAR PASIVE PERCEPTION
    // darkvision 120 ft., passive Perception 10
    ,var Senses : List<String> = ArrayList()

    ,var Languages : List<String> = ArrayList()

    // REVISAR TIPO
    ,var Traits : List<Blueprint2> = ArrayList()

    // REVISAR TIPO
    ,var Actions : List<Blueprint2> = ArrayList()

    ,var Reactions : List<Blueprint2> = ArrayList()

    ,var LegendaryActions : List<Blueprint2> = ArrayList()

    ,var Description: String = ""

    ,var Unique : Boolean = false

    // Mountain, Arctic, Grassland, etc.
    ,var Environment : List<String> = ArrayList()

    // Warbands, Abominations, Wizards Tower, etc
    ,var GroupTags : String = ""

    ,var imageUrl: String = ""

    ,var proficiency : String = "2"
): Serializable {

    //Constructor for new, empty monsters
    constructor(name: String, challenge:String) : this() {
        // Only this constructor generates an id. The no-arg form keeps the empty id, and the other
        // constructor takes the caller's.
        this.id = generateNewId()
        this.Name = name
        this.Challenge = challenge
    }

    /**
     * Fields not set here keep their defaults, so Source stays "n/d" and proficiency stays "2".
     */
    constructor(id: String, name:String, challenge: String, dexterityValue: String, ac:AC, hp:HP, sizeTypeAlignment:String):this() {
        this.id = id
        this.Name = name
        this.Challenge = challenge
        this.Type = sizeTypeAlignment
        this.HP = hp
        this.AC = ac
        // Must run before dex is set, because this replaces the whole Abilities object and would
        // discard an earlier dex.
        this.Abilities = Abilities().newNonEmpty()
        this.Abilities.dex = dexterityValue
    }
}
