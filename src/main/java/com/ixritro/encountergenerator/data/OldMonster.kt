/*
 * Holds a monster stat block that Gson reads and writes under capitalized JSON keys, with `id` and
 * `proficiency` keeping their property names as keys. Every primary-constructor parameter has a
 * default, so Kotlin also generates a no-argument constructor, and keys absent from the JSON keep
 * those defaults. `imageUrl` is `@Transient`, so Gson skips it by default and Java serialization
 * drops it. Two secondary constructors build partly filled instances for code that creates
 * monsters directly.
 */
package com.ixritro.encountergenerator.data

import com.ixritro.encountergenerator.utils.generateNewId
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OldMonster(
    var id: String = "",
    @SerializedName("Name") var name: String = "",
    @SerializedName("Challenge") var challenge: String = "n/d",
    @SerializedName("Source") var source: String = "",
    @SerializedName("Type") var type: String = "",
    @SerializedName("HP") var hp: HP = HP(),
    @SerializedName("AC") var ac: AC = AC(),
    @SerializedName("InitiativeModifier") var initiativeModifier: String = "",
    @SerializedName("Speed") var speed: MutableList<String> = mutableListOf(),
    @SerializedName("Abilities") var abilities: Abilities = Abilities(),
    @SerializedName("DamageVulnerabilities") var damageVulnerabilities: MutableList<String> = mutableListOf(),
    @SerializedName("DamageResistances") var damageResistances: MutableList<String> = mutableListOf(),
    @SerializedName("DamageImmunities") var damageImmunities: MutableList<String> = mutableListOf(),
    @SerializedName("ConditionImmunities") var conditionImmunities: MutableList<String> = mutableListOf(),
    @SerializedName("Saves") var saves: MutableList<Save> = mutableListOf(),
    @SerializedName("Skills") var skills: MutableList<Skill> = mutableListOf(),
    @SerializedName("Senses") var senses: MutableList<String> = mutableListOf(),
    @SerializedName("Languages") var languages: MutableList<String> = mutableListOf(),
    @SerializedName("Traits") var traits: MutableList<Trait> = mutableListOf(),
    @SerializedName("Actions") var actions: MutableList<Action> = mutableListOf(),
    @SerializedName("Reactions") var reactions: MutableList<Reaction> = mutableListOf(),
    @SerializedName("LegendaryActions") var legendaryActions: MutableList<LegendaryAction> = mutableListOf(),
    @SerializedName("Description") var description: String = "",
    @SerializedName("Unique") var unique: Boolean = false,
    @SerializedName("Environment") var environment: String = "",
    @SerializedName("GroupTags") var groupTags: String = "",
    @Transient var imageUrl: String = "",
    var proficiency: String = "2"
) : Serializable {
    // Only name and challenge are supplied; the id comes from `generateNewId()`, so each call gets
    // its own id, and every other field keeps its default.
    constructor(
        name: String,
        challenge: String
    ) : this(generateNewId(), name, challenge)

    // Abilities starts from `Abilities().newNonEmpty()` with only `dex` overwritten, and the
    // combined size, type and alignment text is stored whole in `type`, unsplit.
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
        name = name,
        challenge = challenge,
        hp = hp,
        ac = ac,
        abilities = Abilities().newNonEmpty().apply { dex = dexterityValue },
        type = sizeTypeAlignment
    )
}
