/*
 * Checks the monster helpers in utils as plain JUnit, without the Android runtime: sorting by CR
 * or name, substring matching on name and type, ability scores to bonuses, and cleaning names for
 * image searches.
 */
package com.ixritro.encountergenerator

import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.utils.*
import org.junit.Assert.assertEquals
import org.junit.Test

class MonsterRulesTest {

    private fun monster(name: String, cr: String, type: String = "") = Monster(name = name, challenge = cr, type = type)

    @Test
    fun orderMonsterListPutsFractionsBeforeOne() {
        val list = arrayListOf(monster("b", "10"), monster("a", "1/2"), monster("d", "2"), monster("c", "1/8"),
                monster("f", "1"), monster("e", "0"), monster("g", "1/4"))
        // Fractions come before "1" and "10" after "2", so CR is sorted by numeric value, not as
        // text.
        assertEquals(listOf("0", "1/8", "1/4", "1/2", "1", "2", "10"), orderMonsterList(list, MonsterField.CR).map { it.challenge })
        assertEquals("abcdefg", orderMonsterList(list, MonsterField.NAME).joinToString("") { it.name })
        // A null list yields an empty list rather than throwing.
        assertEquals(0, orderMonsterList(null, MonsterField.CR).size)
    }

    @Test
    fun matchNameAndTypeBySubstring() {
        val dragon = monster("Adult Red Dragon", "17", "Huge dragon, chaotic evil")
        assertEquals(listOf(true, true, true, false),
                listOf("", "red", "adult red dragon", "goblin").map { matchMonsterName(dragon, it) })
        assertEquals(listOf(true, true, false), listOf("", "dragon", "beast").map { matchMonsterType(dragon, it) })
    }

    @Test
    fun bonusesFromScores() {
        // Read as pairs: 8 gives -1, 14 gives 2, 30 gives 10, and both 0 and 1 give -5.
        assertEquals(listOf(-5, -5, -1, 0, 0, 2, 10, 0), listOf(0, 1, 8, 10, 11, 14, 30, -3).map { bonusFromStat(it) })
        // The string form marks positive bonuses with "+", leaves 0 unsigned, and treats a blank
        // score like 0, giving "-5".
        assertEquals(listOf("-5", "-1", "0", "+2", "+8"), listOf("", "9", "10", "15", "27").map { statToBonus(it) })
    }

    @Test
    fun namesCleanedForLookUpAndSearch() {
        // "Goblin (Boss)" becomes "Boss": a name with parentheses keeps only the text inside them.
        assertEquals(listOf("Boss", "Wolf"), listOf("Goblin (Boss)", "Wolf").map { cleanName(it) })
        // Leading words such as "Giant", "Adult" and "Young" are dropped, but the same words later
        // in the name stay ("Frost Giant", "Dragon Turtle"); results are trimmed before comparing.
        assertEquals(listOf("Spider", "Red Dragon", "Green Dragon", "Dragon Turtle", "Frost Giant", "Orc"),
                listOf("Giant Spider", "Adult Red Dragon", "Young Green Dragon", "Dragon Turtle", "Frost Giant", "Orc")
                        .map { cleanNameForGoodResults(it).trim() })
    }
}
