/*
 * Tests treasure generation at two levels. One UI test goes from the drawer to
 * TreasureGeneratorActivity and checks the coin, gem and item rows in hoard and individual modes.
 * Other tests call the dice, table, loot and currency helpers directly, drive the private
 * generateOddValues by reflection with fixed coins, and load odd values under three locales.
 * Random results are checked by repetition: sets of outcomes over many rolls, or regenerating
 * until a roll yields items.
 */
package com.ixritro.encountergenerator

import android.os.Looper
import android.support.design.widget.NavigationView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.ixritro.encountergenerator.data.Coins
import com.ixritro.encountergenerator.data.OddValue
import com.ixritro.encountergenerator.data.Values
import com.ixritro.encountergenerator.treasure.TreasureGeneratorActivity
import com.ixritro.encountergenerator.utils.currency
import com.ixritro.encountergenerator.utils.generateLootFromTable
import com.ixritro.encountergenerator.utils.getArray
import com.ixritro.encountergenerator.utils.loadOddValues
import com.ixritro.encountergenerator.utils.roll
import com.ixritro.encountergenerator.utils.rollFromTable
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TreasureGeneratorTest {

    /**
     * The children of the layout with the given id, in order.
     */
    private fun rows(a: TreasureGeneratorActivity, id: Int) = a.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

    // one coin row (with its image) for each denomination left above zero
    private fun assertCoinRows(a: TreasureGeneratorActivity) {
        // Expected rows keep the order CP, SP, EP, GP, PP and drop zero amounts. For example,
        // Coins(gp = 40) expects just "40 GP".
        val c = a.currentCoins
        val expected = listOf(Values.CP to c.cp, Values.SP to c.sp, Values.EP to c.ep, Values.GP to c.gp, Values.PP to c.pp)
                .filter { it.second > 0 }.map { "${it.second} ${it.first.name}" }
        val coinRows = rows(a, R.id.treasure_coins_wrapper)
        assertEquals(expected, coinRows.map { "${it.findViewById<TextView>(R.id.coin_value).text} ${it.findViewById<TextView>(R.id.coin_currency).text}" })
        // The coin images appear later than the text, so they are polled.
        idleUntil { coinRows.all { it.findViewById<ImageView>(R.id.coin_image).drawable != null } }
    }

    // drawer -> treasure; hoard at tier 4 shows coins, gems or art, items; individual shows coins only
    @Test
    fun drawerTreasureHoardAndIndividual() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Calls the drawer listener directly with the treasure item, as if it were tapped.
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_treasure_gen))
        val started = shadowOf(main).nextStartedActivity
        assertEquals(TreasureGeneratorActivity::class.java.name, started.component!!.className)
        val a = Robolectric.buildActivity(TreasureGeneratorActivity::class.java, started).setup().get()
        assertCoinRows(a)

        // Position 3 is the fourth tier.
        a.findViewById<Spinner>(R.id.treasure_tier_picker).setSelection(3)
        // Idling lets the spinner's selection take effect before generating.
        shadowOf(Looper.getMainLooper()).idle()
        // Regenerates until a hoard rolls items; "-" marks a roll without any.
        do a.findViewById<View>(R.id.treasure_button_generate).performClick()
        while (a.treasure.items == "-")
        assertCoinRows(a)
        val gems = rows(a, R.id.treasure_gems_wrapper)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.treasure_label_gems).visibility)
        // The first gem row has the value line form, e.g. "2500GP" followed by a name.
        assertTrue(gems[0].findViewById<TextView>(R.id.coin_value).text.matches(Regex("(1000|2500|5000|7500)GP .+")))
        // The following gem rows read "<count>x <name>".
        assertTrue(gems.drop(1).isNotEmpty() && gems.drop(1).all { (it as TextView).text.matches(Regex("\\d+x .+")) })
        // The last character of items names the magic_items_ array that was used. The second comma
        // field of each entry is the item name.
        val table = getArray(a, a.resources.getIdentifier("magic_items_" + a.treasure.items.last(), "array", a.packageName)).map { it.split(",")[1] }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.treasure_label_items).visibility)
        val items = rows(a, R.id.treasure_items_wrapper).map { (it as TextView).text.toString() }
        assertTrue(items.isNotEmpty() && items.all { it.substringAfter("x ") in table })

        // Individual mode hides the gem and item sections.
        a.findViewById<RadioButton>(R.id.treasure_rb_individual).performClick()
        a.findViewById<View>(R.id.treasure_button_generate).performClick()
        assertCoinRows(a)
        // A roll may give only odd valuables and no coin rows.
        assertTrue(rows(a, R.id.treasure_coins_wrapper).isNotEmpty() || a.findViewById<View>(R.id.treasure_oddvalues_wrapper).visibility == View.VISIBLE)
        for (id in listOf(R.id.treasure_label_gems, R.id.treasure_gems_wrapper, R.id.treasure_label_items, R.id.treasure_items_wrapper))
            assertEquals(View.GONE, a.findViewById<View>(id).visibility)
    }

    @Test
    fun diceTablesAndCurrency() {
        // A d1 die makes the result exact. "x10" multiplies regardless of case or spaces, and "1
        // G" reads as a plain 1.
        assertEquals(3, "3d1".roll())
        assertEquals(20, "2d1 x10".roll())
        assertEquals(30, "3d1 X 10".roll())
        assertEquals(1, "1 G".roll())
        // Over 300 rolls, each face of a d6 shows up.
        val d6 = (1..300).map { "1d6".roll() }.toSet()
        assertEquals((1..6).toSet(), d6)
        // 2d6 x10 stays between 20 and 120 in steps of 10.
        assertTrue((1..300).map { "2d6 x10".roll() }.all { it in 20..120 && it % 10 == 0 })

        // A 0 entry is never picked, the 100 entry catches everything else, and a table with no
        // reachable entry gives "not found".
        assertEquals("100,b", listOf("0,a", "100,b").rollFromTable())
        assertEquals(setOf("30,a", "100,b"), (1..300).map { listOf("30,a", "100,b").rollFromTable() }.toSet())
        assertEquals("not found", listOf("0,a").rollFromTable())

        // The 7 units are split among distinct names, and the labels are counts that sum to 7.
        val loot = generateLootFromTable(7, listOf("Amber a", "Jade b", "Pearl c"))
        assertEquals(7, loot.sumBy { it.label.toInt() })
        assertEquals(loot.size, loot.map { it.value }.toSet().size)
        // Two names sharing the first word "Blue" can still come out as two entries.
        assertTrue((1..50).any { generateLootFromTable(5, listOf("Blue a", "Blue b")).size == 2 }) // a shared first word keeps items apart
        assertTrue(generateLootFromTable(0, listOf("x")).isEmpty())

        // The denomination is found in the text, e.g. "10gp" gives GP, and empty text gives PP.
        assertEquals(listOf(Values.GP, Values.CP, Values.SP, Values.EP, Values.PP, Values.PP),
                listOf("2d6 gems 10gp", "5 cp", "3 SP", "1 ep", "2 pp", "").map { it.currency() })
    }

    // odd valuables: platinum pays first, gold the rest; the count shown is what the coins paid
    @Test
    fun oddValuablePaymentSplit() {
        val a = Robolectric.buildActivity(TreasureGeneratorActivity::class.java).setup().get()
        val cls = TreasureGeneratorActivity::class.java
        // Reflection replaces the private list with a single 10 GP box.
        cls.getDeclaredField("oddValues").apply { isAccessible = true }.set(a, arrayListOf(OddValue("Box", 10, 4, listOf("old"))))
        val generate = cls.getDeclaredMethod("generateOddValues", Coins::class.java).apply { isAccessible = true }
        val wrapper = a.findViewById<ViewGroup>(R.id.treasure_oddvalues_wrapper)
        val counts = mutableSetOf<Int>()
        repeat(1000) {
            // 1 pp and 90 gp can pay for up to ten boxes.
            val coins = Coins(pp = 1, gp = 90)
            generate.invoke(a, coins)
            if (wrapper.visibility == View.VISIBLE) {
                val n = (wrapper.getChildAt(0) as TextView).text.toString().substringBefore("x ").toInt()
                assertEquals("${n}x Box (10GP)", (wrapper.getChildAt(0) as TextView).text.toString())
                assertEquals("old", (wrapper.getChildAt(1) as TextView).text.toString())
                // Platinum pays first. For n = 3, the pp covers 10 and gold covers 20, leaving gp
                // 70.
                assertEquals(Coins(pp = 0, gp = 100 - 10 * n), coins)
                counts.add(n)
            }
        }
        // Every count from 1 to 10 appears over 1000 runs, and 10 is the most the coins can pay.
        assertEquals((1..10).toSet(), counts)
        repeat(100) {
            // 9 gp cannot pay one box, so nothing is shown.
            generate.invoke(a, Coins(gp = 9))
            assertEquals(View.GONE, wrapper.visibility)
        }
    }

    @Test
    fun oddValuesFollowLocale() {
        // The default locale is saved and restored in finally, so other tests keep it.
        val saved = Locale.getDefault()
        val a = Robolectric.buildActivity(TreasureGeneratorActivity::class.java).setup().get()
        try {
            val names = listOf(Locale.US, Locale("pt", "BR"), Locale("ru", "RU")).map {
                Locale.setDefault(it)
                // loadOddValues returns JSON text chosen by the current default locale.
                JSONArray(loadOddValues(a)).getJSONObject(0).getString("name")
            }
            assertEquals(listOf("Crate of salted fish", "Caixa de peixe salgado", "Ящик солёной рыбы"), names)
        } finally {
            Locale.setDefault(saved)
        }
    }
}
