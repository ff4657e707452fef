/*
 * Builds random monster encounters by filling an XP budget derived from party size, party level
 * and a difficulty index, then offers helpers for creature attitude, save DCs, loot splitting,
 * percentile table rolls and environment name, key and drawable lookups. generateEncounter reads
 * the level table and XP data from GeneratorUtils and ChallengeUtils, picks challenge-rating keys
 * with rollFirstPickMethod and rollIndex, and turns each picked Monster into a Creature through
 * monsterToCreature. The CR key list is shrunk in place after each pick, so later picks only see
 * ratings that still fit the remaining budget. Randomness comes from the roll and rollIndex
 * helpers.
 */
package com.ixritro.encountergenerator.utils

import android.content.Context
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Creature
import com.ixritro.encountergenerator.data.Encounter
import com.ixritro.encountergenerator.data.EncounterCreationDataMonster
import com.ixritro.encountergenerator.data.LabelAndValue
import com.ixritro.encountergenerator.data.Monster
import java.util.LinkedList
import kotlin.math.abs

/**
 * Same as the three-argument form with RANDOM difficulty.
 */
fun generateEncounter(context: Context, encounterCreationData: EncounterCreationDataMonster) : Encounter{
    return generateEncounter(context, encounterCreationData, EncounterDifficulty.RANDOM)
}

fun generateEncounter(context: Context, encounterCreationData: EncounterCreationDataMonster, encounterDifficulty : EncounterDifficulty): Encounter {
    val playersNumber = encounterCreationData.heroesNumber
    val playersLevel = encounterCreationData.heroesLevel
    val monsterList : List<Pair<String, List<Monster>>> = encounterCreationData.result
    val table = GeneratorUtils.getEncounterTable(context, playersLevel)

    // Row 0 holds CR strings and row 1 the ratio strings at the same positions, so a CR's index in
    // row 0 selects its ratio in row 1.
    val crListByTL : MutableList<String> = table[0].toMutableList()
    val ratioByTL : LinkedList<String> = LinkedList(listOf(*table[1]))

    // Multiplier for one monster against this party size; it is only used to cap the CR of the
    // first pick.
    val mult = ChallengeUtils.getXpMultiplier(1, encounterCreationData.heroesNumber, context)

    // here we save all encounter monsters, aggregated by type as Creatures
    val dungeonCreatureList = arrayListOf<Creature>()
    //Starting from player's level, we find the lowest threshold
    val levels = arrayListOf<Int>()
    // One entry per hero, all at the same level, so the thresholds are for a party of uniform
    // level.
    for (x in 0 until playersNumber) {levels.add(playersLevel)}
    val thresholdsByLevel = ChallengeUtils.getPlayersThresholds(context, levels)
    val difficultyIndex = when(encounterDifficulty){
        EncounterDifficulty.RANDOM -> {
            // RANDOM draws one of four indexes instead of using an enum ordinal.
            rollIndex(4)
        }
        else -> {
            // The ordinal is used directly as a threshold index, so the enum's constant order must
            // match the threshold order and difficultyToString.
            encounterDifficulty.ordinal
        }
    }
    // Indexes 0 to 2 pick the per-party thresholds (medium, hard, deadly) directly. Any higher
    // index uses the deadly threshold scaled by 1.3, so a deadly threshold of 1000 gives 1300.
    val thresholdXP = if(difficultyIndex<3) thresholdsByLevel[difficultyIndex] else (thresholdsByLevel[2]*1.3).toInt()



    // to extract monster, we find the max challenge by threshold

    // ACTUAL MONSTER EXTRACTION
    var encounterXP = 0
    var XPWithMultiplier = 0
    // get available creature by encounter CR
    val crListKeys = monsterList.indices.map { monsterList[it].first } as ArrayList<String>
    // filter by max monsters CR
    val baseCRList : IntArray = ChallengeUtils.getExpByChallengeList(context)
    // Stays null when no CR's scaled XP reaches the threshold.
    var step : Int? = null
    for (s in 1 until baseCRList.size) {
        // Finds the first CR whose XP, times the single-monster multiplier, reaches the threshold.
        // The CR just below it is the largest allowed. If no CR reaches it, every CR is allowed.
        if (baseCRList[s].toDouble()*mult >= thresholdXP) { step = s; break }
    }
    // final filtering; when even the lowest CR (1/8) reaches the threshold, it stays the max
    val maxCR = step?.let { ChallengeUtils.iteratorToChallenge(maxOf(it-1, 1)) } ?: ChallengeUtils.iteratorToChallenge(baseCRList.size-1)
    // remove if difficulty is higher than the valid max. We want a level-appropriate encounter
    crListKeys.filter { ChallengeUtils.challengeToIterator(it) > ChallengeUtils.challengeToIterator(maxCR) }.forEach {
        // filter first builds a separate list, so removing from crListKeys inside forEach never
        // touches the list being iterated; duplicated keys each appear in the filtered list, so
        // every copy is removed.
        crListKeys.remove(it)
    }

    // middle index of the list
    val firstHalfIndex: Int = (crListKeys.size / 2)

    // ROLL TABLE IN MONSTER TABLE

    var rollKey: Int = rollFirstPickMethod(crListKeys)
    // total number of extracted creatures
    var creatureCount = 0

    // Each pass adds one group of identical monsters; the loop ends when the multiplied XP reaches
    // the threshold or one of the breaks below fires.
    while (XPWithMultiplier < thresholdXP) {
        // Any pick past the end of the key list is clamped to the last key.
        if (rollKey > ((crListKeys.size)-1)) {rollKey = (crListKeys.size)-1}
        // get dictionary entry as Key-Value pair

        // here we have one of monsters by faction
        // roll to extract number by quantity/role
        val crName = crListKeys[rollKey]
        val candidateChallengeXP = ChallengeUtils.getXpByChallenge(context, crName)
        // roll scale/sub quantity
        val rollManyIndex = crListByTL.indices.firstOrNull { crListByTL[it] == crName } ?: 0
        // A key missing from the table row falls back to the ratio at index 0.
        val rollRatio = ratioByTL[rollManyIndex]
        // "-" yields one creature per hero; otherwise the number after the colon is taken per
        // hero, so "1:2" with 4 heroes gives 8.
        var quantity = when (rollRatio) {
            "-" -> {
                1
            }
            else -> {
                rollRatio.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1].toInt()
            }
        } * playersNumber
        // The multiplier depends on the total creature count including this group, so adding
        // monsters raises both raw XP and the multiplier.
        var MultiplierByNumberAndPlayers = ChallengeUtils.getXpMultiplier(creatureCount+quantity, encounterCreationData.heroesNumber, context)
        var newEncounterExp = (encounterXP + candidateChallengeXP*quantity)*MultiplierByNumberAndPlayers
        // reduce the quantity until the encounter is below the threshold, keeping at least one
        while (newEncounterExp >= thresholdXP && quantity > 1) {
            // Drops one creature at a time until the multiplied XP is under the threshold; one
            // creature is always kept, so a single pick can overshoot the threshold.
            quantity = quantity-1
            MultiplierByNumberAndPlayers = ChallengeUtils.getXpMultiplier(creatureCount+quantity, encounterCreationData.heroesNumber, context)
            newEncounterExp = (encounterXP + candidateChallengeXP*quantity)*MultiplierByNumberAndPlayers
        }
        // update experience
        creatureCount+=quantity
        encounterXP += candidateChallengeXP*quantity
        // Uses the multiplier for the final creature count; this value drives the loop condition
        // and is returned as the adjusted XP.
        XPWithMultiplier = (encounterXP*MultiplierByNumberAndPlayers).toInt()
        // here we have the quantity, now we use this Key as a reference for Monsters
        val faction = mutableListOf<Monster>()
        // crName came from these keys and keys are only ever removed, so a matching group is
        // always found; only the first match is used.
        for (singleFaction in monsterList) {
            if (crName == singleFaction.first) {
                faction.addAll(singleFaction.second)
                break
            }
        }
        // here we select the specific monster to use
        val extractedMonster = faction[rollIndex(faction.size)]
        // here we convert monster to creature for mapping sake
        val mappedMonster = monsterToCreature(extractedMonster)
        // The group keeps its quantity and source Monster; the final list expands it later.
        mappedMonster.numberOfCreatures = quantity
        mappedMonster.monster = extractedMonster
        dungeonCreatureList.add(mappedMonster)

        //exit condition
        val exitMultiplier = ChallengeUtils.getXpMultiplier(creatureCount+1, encounterCreationData.heroesNumber, context)
        // Stops when merely adding one more creature, through the higher multiplier, would already
        // reach the threshold with the current XP.
        val exitXP = encounterXP*exitMultiplier
        if (exitXP >= thresholdXP) {break}

        // if under exp threshold is not a solo boss, I want another creature
        // we update the filtering
        var nextStep : Int? = null
        // Finds the first CR whose XP at that multiplier exceeds the remaining budget; CRs below
        // it still fit. With threshold 1000 and exitXP 700 the budget is 299, and a CR worth 200
        // at multiplier 1.5 gives 300, so it is the first too big.
        for (i in 1 until baseCRList.size) {
            if ((baseCRList[i].toDouble()*exitMultiplier) > ((thresholdXP - 1).toDouble() - exitXP)) { nextStep = i; break }
        }
        // If every CR fits the remaining budget, no cap is found and generation ends here.
        if (nextStep == null) break
        // When the index below the cap maps to no CR, generation ends.
        val nextMaxCR = ChallengeUtils.iteratorToChallenge(nextStep-1) ?: break
        crListKeys.filter { ChallengeUtils.challengeToIterator(it) > ChallengeUtils.challengeToIterator(nextMaxCR) }.forEach {
            crListKeys.remove(it)
        }
        // Nothing left to pick, so rollIndex would have no keys to choose from.
        if (crListKeys.size == 0) { break }
        // new randomRoll in filtered list
        rollKey = rollIndex(crListKeys.size)
    }

    // Expands each group into one Creature per unit, then appends one Creature per hero at the
    // party level with "0" as the second argument.
    val creatureFinalList = arrayListOf<Creature>()
    // here is where the list of encounter creature is used to fill the list
    for (creature in dungeonCreatureList) {
        val quantity = creature.numberOfCreatures
        for (i in 1..quantity) creatureFinalList.add(Creature(creature.challengeRating, creature.faction))
    }
    for (i in 1..playersNumber) creatureFinalList.add(Creature(playersLevel.toString(), "0"))

    ChallengeUtils.evaluateEncounterDifficulty(context, creatureFinalList)

    // encounterXP is the raw sum of monster XP, XPWithMultiplier the value after the group-size
    // multiplier.
    return Encounter(
        null, dungeonCreatureList, difficultyToString(context,difficultyIndex), encounterXP, XPWithMultiplier,
        environment = encounterCreationData.environment)
}



/**
 * Copies display fields from a Monster. The type string must hold a comma and at least two
 * space-separated words before it, or the index lookups throw: "Small beast, unaligned" gives size
 * "Small", type "beast" and alignment "unaligned".
 */
fun monsterToCreature(m : Monster) : Creature {
    val creature = Creature(m.challenge,"1")
    creature.name = m.name
    val typeAlignment = m.type.split(",")
    val sizeType = typeAlignment[0].split(" ")
    creature.size = sizeType[0]
    creature.type = sizeType[1]
    creature.alignment = typeAlignment[1].trim()
    creature.tags = m.groupTags
    var tempEnv = ""
    // Joins environments with ", " and no trailing separator; an empty list leaves the string
    // empty.
    for (i in m.environment.indices) {
        tempEnv += m.environment[i]
        if (i != m.environment.indices.last) tempEnv+= ", "
    }
    creature.environment = tempEnv
    creature.ac = m.ac.value
    creature.hp = m.hp.value
    creature.init = m.initiativeModifier
    creature.isunique = m.unique.toString()
    creature.sources = m.source
    return creature

}

/**
 * Starts at the middle index and adds a roll over the upper half's size, which biases the first
 * pick toward the later keys; with 6 keys it is 3 plus roll(3).
 */
private fun rollFirstPickMethod(availableCrs : ArrayList<String>) : Int{
    val index = (availableCrs.size / 2)
    return abs(index + roll(availableCrs.size - index))
}

/**
 * Every index other than 0, 1 or 2 maps to the deadly label.
 */
fun difficultyToString(c: Context, difficulty : Int) : String{
    return when(difficulty){
        0 -> c.getString(R.string.easy)
        1 -> c.getString(R.string.medium)
        2 -> c.getString(R.string.hard)
        else -> c.getString(R.string.deadly)
    }
}

/**
 * Sums a score over all creatures: good alignments push it up and evil ones down, weighted by each
 * creature's count, and the sign picks the attitude label.
 */
fun evalAttitude(c: Context, creatures: List<Creature>) : String{
    var attitudeScore = 0
    creatures.forEachIndexed { index, creature ->
        var factor = 0
        val al = creature.alignment
        // "non-good" and "non-evil" must be tested before "good" and "evil", since they contain
        // those words; these two cases add a random amount instead of a fixed one.
        if (al.contains("non-good")){
            factor -= rollIndex(2) * creature.numberOfCreatures
        } else if (al.contains("non-evil")){
            factor += rollIndex(2) * creature.numberOfCreatures
        } else if (al.contains("good")){
            factor += 1 * creature.numberOfCreatures
        } else if (al.contains("evil")){
            factor -= 1 * creature.numberOfCreatures
        }

        // The first creature counts double; with "lawful good" ×2 first and "chaotic evil" ×3
        // second, the score is 4 − 3 = 1, giving friendly.
        if (index == 0) factor *= 2
        attitudeScore += factor
    }
    // A zero score is nudged by rollIndex(2), so a tie yields either hostile or neutral, never
    // friendly.
    if (attitudeScore == 0){
        attitudeScore -= rollIndex(2)
    }
    return when{
        attitudeScore < 0 -> c.getString(R.string.hostile)
        attitudeScore > 0 -> c.getString(R.string.friendly)
        else -> c.getString(R.string.neutral)
    }
}

/**
 * The tier must be an integer string; tier "3" gives "14".
 */
fun evalDC(tier: String) : String{
   return (tier.toInt()*2 + 8).toString()
}

/**
 * Splits quantity among random entries of lootList and returns each distinct entry with its share
 * as the label; the loop runs until the shares use up quantity.
 */
fun generateLootFromTable(quantity: Int, lootList : List<String>): List<LabelAndValue> {
    var remaining = quantity
    val loots = mutableListOf<LabelAndValue>()
    while (remaining>0){
        val random = lootList[rollIndex(lootList.size)]
        // The very first pick always starts with a count of 1.
        if (loots.size == 0){
            loots.add(LabelAndValue("1", random))
            remaining --
            continue
        }
        var needed = true
        // Entries are only appended when no value matches, so values stay unique and at most one
        // entry is updated per pass.
        val iterator = loots.listIterator()
        while(iterator.hasNext()){
            val item = iterator.next()
            // An entry matches when it holds the same rolled text; it gets the new roll added.
            if(item.value == random){
                val roll = roll(remaining)

                val newLabel = item.label.toInt() + roll
                iterator.set(LabelAndValue(newLabel.toString(), item.value))
                needed = false
                remaining -= roll
            }
        }

        // A text not yet in the list gets a new entry with roll(remaining) as its count.
        if (needed) {
            val roll = roll(remaining)
            loots.add(LabelAndValue(roll.toString(), random))
             remaining -= roll
        }
    }
    return loots
}


/**
 * Branches are evaluated top to bottom with one getString call each until one matches; an unknown
 * name falls back to the forest key.
 */
fun environmentNameToKey(c: Context,envName: String) : String{
    return when(envName){
        c.getString(R.string.forest) -> c.getString(R.string.forest_key)
        c.getString(R.string.mountain) -> c.getString(R.string.mountain_key)
        c.getString(R.string.swamp) -> c.getString(R.string.swamp_key)
        c.getString(R.string.desert) -> c.getString(R.string.desert_key)
        c.getString(R.string.arctic) -> c.getString(R.string.arctic_key)
        c.getString(R.string.coast) -> c.getString(R.string.coast_key)
        c.getString(R.string.grassland) -> c.getString(R.string.grassland_key)
        c.getString(R.string.underground) -> c.getString(R.string.underground_key)
        c.getString(R.string.city) -> c.getString(R.string.city_key)
        c.getString(R.string.ruins) -> c.getString(R.string.ruins_key)
        c.getString(R.string.dungeon) -> c.getString(R.string.dungeon_key)
        c.getString(R.string.aquatic) -> c.getString(R.string.aquatic_key)
        else -> c.getString(R.string.forest_key)
    }
}

/**
 * Reverse of environmentNameToKey; an unknown key falls back to the forest name.
 */
fun environmentKeyToName(c: Context,envKey: String) : String{
    return when(envKey){
        c.getString(R.string.forest_key) -> c.getString(R.string.forest)
        c.getString(R.string.mountain_key) -> c.getString(R.string.mountain)
        c.getString(R.string.swamp_key) -> c.getString(R.string.swamp)
        c.getString(R.string.desert_key) -> c.getString(R.string.desert)
        c.getString(R.string.arctic_key) -> c.getString(R.string.arctic)
        c.getString(R.string.coast_key) -> c.getString(R.string.coast)
        c.getString(R.string.grassland_key) -> c.getString(R.string.grassland)
        c.getString(R.string.underground_key) -> c.getString(R.string.underground)
        c.getString(R.string.city_key) -> c.getString(R.string.city)
        c.getString(R.string.ruins_key) -> c.getString(R.string.ruins)
        c.getString(R.string.dungeon_key) -> c.getString(R.string.dungeon)
        c.getString(R.string.aquatic_key) -> c.getString(R.string.aquatic)
        else -> c.getString(R.string.forest)
    }
}


/**
 * The city name maps to the urban drawable, and an unknown name falls back to forest.
 */
fun environmentNameToDrawableInt(c: Context, envName: String): Int {
    return when (envName) {
        c.getString(R.string.forest) -> R.drawable.forest
        c.getString(R.string.mountain) -> R.drawable.mountain
        c.getString(R.string.swamp) -> R.drawable.swamp
        c.getString(R.string.desert) -> R.drawable.desert
        c.getString(R.string.arctic) -> R.drawable.arctic
        c.getString(R.string.coast) -> R.drawable.coast
        c.getString(R.string.grassland) -> R.drawable.grassland
        c.getString(R.string.underground) -> R.drawable.underground
        c.getString(R.string.city) -> R.drawable.urban
        c.getString(R.string.ruins) -> R.drawable.ruins
        c.getString(R.string.dungeon) -> R.drawable.dungeon
        c.getString(R.string.aquatic) -> R.drawable.aquatic
        else -> R.drawable.forest
    }
}

/**
 * The city key maps to the urban drawable, and an unknown key falls back to aquatic.
 */
fun environmentKeyToDrawableInt(c: Context, envKey: String): Int {
    return when (envKey) {
        c.getString(R.string.forest_key) -> R.drawable.forest
        c.getString(R.string.mountain_key) -> R.drawable.mountain
        c.getString(R.string.swamp_key) -> R.drawable.swamp
        c.getString(R.string.desert_key) -> R.drawable.desert
        c.getString(R.string.arctic_key) -> R.drawable.arctic
        c.getString(R.string.coast_key) -> R.drawable.coast
        c.getString(R.string.grassland_key) -> R.drawable.grassland
        c.getString(R.string.underground_key) -> R.drawable.underground
        c.getString(R.string.city_key) -> R.drawable.urban
        c.getString(R.string.ruins_key) -> R.drawable.ruins
        c.getString(R.string.dungeon_key) -> R.drawable.dungeon
        c.getString(R.string.aquatic_key) -> R.drawable.aquatic
        else -> R.drawable.aquatic
    }
}


/**
 * Friendly gives 0, hostile 1, and any other text, neutral included, gives 3.
 */
fun attitudeToFaction(c: Context, attitude: String): Int {

    return when (attitude) {
        c.getString(R.string.friendly) -> 0
        c.getString(R.string.hostile) -> 1
        else -> 3
    }
}


/**
 * Each entry starts with a cumulative upper bound before a comma, and the entries must be sorted
 * by that bound; with "30,Gold", "70,Gems" and "100,Art", a roll of 45 returns "70,Gems".
 */
fun List<String>.rollFromTable() : String{
    val result = roll(100)
    for (entry in this){
        if (result <= entry.split(",")[0].toInt()){
            return entry
        }
    }
    // Reached when the roll exceeds every bound or the list is empty.
    return "not found"
}
