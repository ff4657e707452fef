/*
 * Checks the generator's rules against the app context: challenge index and XP tables, the XP
 * multiplier by monster count and party size, difficulty from party thresholds, and environment
 * filtering and grouping. It also tests dice rolls, and sweeps many parties to check that each
 * generated encounter stays under its difficulty threshold.
 */
package com.ixritro.encountergenerator

import com.ixritro.encountergenerator.data.*
import com.ixritro.encountergenerator.utils.*
import com.ixritro.encountergenerator.utils.ChallengeUtils as CU
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GeneratorRulesTest {

    private val c = RuntimeEnvironment.getApplication()

    @Test
    fun challengeXpAndMultipliers() {
        // Every index 0..33 must round-trip through both the ChallengeUtils and the top-level
        // challengeToIterator.
        for (i in 0..33) assertEquals(i to i, CU.challengeToIterator(CU.iteratorToChallenge(i)) to challengeToIterator(CU.iteratorToChallenge(i)))
        assertEquals(listOf("0", "1/8", "1/2", "1", "30"), listOf(0, 1, 3, 4, 33).map(CU::iteratorToChallenge))
        // XP per challenge, e.g. CR 1 is 200 and CR 30 is 155000.
        assertEquals(listOf(10, 25, 200, 155000), listOf("0", "1/8", "1", "30").map { CU.getXpByChallenge(c, it) })
        // (monsters, party) -> multiplier
        val cases = mapOf((1 to 4) to 1.0, (2 to 4) to 1.5, (6 to 4) to 2.0, (7 to 4) to 2.5, (11 to 4) to 3.0,
            (15 to 4) to 4.0, (1 to 2) to 1.5, (15 to 1) to 5.0, (1 to 6) to 0.5)
        // The multiplier rises with more monsters and shifts with party size: one monster is 1.0
        // against four heroes, 1.5 against two and 0.5 against six.
        assertEquals(cases, cases.mapValues { CU.getXpMultiplier(it.key.first, it.key.second, c) })
    }

    @Test
    fun difficultyFromPartyThresholds() {
        // four level-1 heroes: easy 100, medium 200, hard 300, deadly 400 XP
        fun of(vararg crs: String) = CU.evaluateEncounterDifficulty(c, List(4) { Creature("1", "0") } + crs.map { Creature(it, "1") })
        // One CR 1/2 monster rates Easy and two rate Hard, since the pair's XP is also raised by
        // the two-monster multiplier.
        assertEquals(listOf("Easy", "Medium", "Hard", "Deadly"), listOf(of("1/2"), of("1"), of("1/2", "1/2"), of("2")).map { it.first })
        // For two CR 1/2 monsters: 200 raw XP, then 200 × 1.5 = 300 adjusted using the (2, 4)
        // multiplier above, then the count 2.
        assertEquals(listOf(200, 300, 2), of("1/2", "1/2").second!!.toList())
    }

    @Test
    fun filterByEnvironmentGroupsByRisingCrAndPartySize() {
        val m = { n: String, cr: String, env: String -> Monster(name = n, challenge = cr, environment = listOf(env, "city")) }
        // Only forest monsters are kept. CR 0 "c" is dropped, groups rise by CR, and the two CR 2
        // monsters share a group in input order.
        val groups = filterByEnvironment(listOf(m("a", "2", "forest"), m("b", "1/8", "forest"), m("c", "0", "forest"),
            m("d", "2", "forest"), m("e", "1/2", "desert"), m("f", "10", "forest")), "forest")
        assertEquals(listOf("1/8" to listOf("b"), "2" to listOf("a", "d"), "10" to listOf("f")), groups.map { g -> g.first to g.second.map { it.name } })
        // The "six or more" label maps to 1, unlike "many", which maps to 6.
        assertEquals(listOf(1, 2, 5, 6, 1), listOf(R.string.one, R.string.two, R.string.five, R.string.many, R.string.six_or_more)
            .map { GeneratorUtils.groupNumberToInt(c, c.getString(it)) })
    }

    @Test
    fun diceRolls() {
        // Over 2000 rolls of two d6, both extremes 2 and 12 are expected to appear.
        assertEquals(2..12, List(2000) { roll(6, 0, 2) }.let { it.minOrNull()!!..it.maxOrNull()!! })
        // A "x3" suffix multiplies the dice total, giving 6..36 in steps of three.
        val times3 = List(2000) { "2d6 x3".roll() }
        assertEquals(6..36, times3.minOrNull()!!..times3.maxOrNull()!!)
        assertTrue(times3.all { it % 3 == 0 })
        // A single d1 rolls 1, rollIndex(1) gives 0, and two d1 with a -3 modifier give 2.
        assertEquals(listOf(1, 0, 2), listOf(roll(1), GeneratorUtils.rollIndex(1), roll(1, -3, 2)))
    }

    // parties of 1-6 heroes at levels 1-20 get creatures of the environment whose XP, counted by the
    // game's rule (all creatures, one multiplier), stays under the difficulty's threshold
    @Test
    fun encountersStayWithinThePartyThreshold() {
        val library = monstersJsonToList(loadJSONLibrary(c)!!)
        // 3 environments × 6 party sizes × 20 levels × 4 difficulties make 1440 generated
        // encounters.
        for (env in listOf("aquatic", "arctic", "ruins")) for (heroes in 1..6) for (level in 1..20) for (d in 0..3) {
            val e = generateEncounter(c, EncounterCreationDataMonster(filterByEnvironment(library, env), heroes, level, env), EncounterDifficulty.values()[d])
            val t = CU.getPlayersThresholds(c, List(heroes) { level })
            // Thresholds index easy, medium and hard; deadly is checked against hard × 1.3, e.g.
            // 300 gives 390.
            val threshold = if (d < 3) t[d] else (t[2] * 1.3).toInt()
            val count = e.creatures.sumOf { it.numberOfCreatures }
            // One multiplier is chosen from the total creature count across all groups, not per
            // group.
            val xp = e.creatures.sumOf { CU.getXpByChallenge(c, it.challengeRating) * it.numberOfCreatures } * CU.getXpMultiplier(count, heroes, c)
            assertTrue("$env $heroes x $level, $d: $xp >= $threshold", count > 0 && e.creatures.all { it.environment.contains(env) } && xp < threshold)
        }
    }
}
