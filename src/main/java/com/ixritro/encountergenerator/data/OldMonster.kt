package com.ixritro.encountergenerator.data

import com.ixritro.encountergenerator.utils.generateNewId
import java.io.Serializable

/**
 * Data class, so equality and hashCode cover every constructor field, including id. imageUrl is
 * marked transient and is left out of Java serialization, so it is not carried over when an
 * instance is read back.
 */
data class OldMonster(
    var id: String = "",
    var Name: String = "",
    var Challenge: String = "n/d",
    var Source: String = "",
    var Type: String = "",
    var HP: HP = HP(),
    var AC: AC = AC(),
    var InitiativeModifier: String = "",
    var Speed: MutableList<String> = mutableListOf(),
    var Abilities: Abilities = Abilities(),
    var DamageVulnerabilities: MutableList<String> = mutableListOf(),
    var DamageResistances: MutableList<String> = mutableListOf(),
    var DamageImmunities: MutableList<String> = mutableListOf(),
    var ConditionImmunities: MutableList<String> = mutableListOf(),
    var Saves: MutableList<Save> = mutableListOf(),
    var Skills: MutableList<Skill> = mutableListOf(),
    var Senses: MutableList<String> = mutableListOf(),
    var Languages: MutableList<String> = mutableListOf(),
    var Traits: MutableList<Trait> = mutableListOf(),
    var Actions: MutableList<Action> = mutableListOf(),
    var Reactions: MutableList<Reaction> = mutableListOf(),
    var LegendaryActions: MutableList<LegendaryAction> = mutableListOf(),
    var Description: String = "",
    var Unique: Boolean = false,
    var Environment: String = "",
    var GroupTags: String = "",
    @Transient var imageUrl: String = "",
    var proficiency: String = "2"
) : Serializable {
    /**
     * A fresh id is generated on every call, so two monsters with the same name and challenge
     * still differ under equals.
     */
    constructor(
        name: String,
        challenge: String
    ) : this(generateNewId(), name, challenge)

    /**
     * Of the ability scores only dex is set here, on top of newNonEmpty(). The combined size, type
     * and alignment text goes into Type unsplit.
     */
    constructor(
        id: String,
        name: String,
        challenge: String,
        dexterityValue: String,
        ac: AC,
        hp: HP,
        sizeTypeAlignment: String
    ) : this(
        id = id,
        Name = name,
        Challenge = challenge,
        HP = hp,
        AC = ac,
        Abilities = Abilities().newNonEmpty().apply { dex = dexterityValue },
        Type = sizeTypeAlignment
    )
}
