/*
 * Exercises MonsterSheet for a bundled monster and a saved one, and the wiki image look-up that
 * the sheet relies on. Before each test WikiServer starts over a fresh temporary directory and My
 * monsters is cleared, so every image URL is built from WikiServer.baseUrl(). The private helpers
 * read joined TextView texts, move the ViewPager to a page and list its row titles, list the tab
 * titles, wait for the toolbar menu, and tap the header image to capture the ACTION_VIEW intent it
 * starts. The saved-monster test enters through openLibrary and reads the stored file back after
 * duplicate and delete.
 */
package com.ixritro.encountergenerator

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView.ViewHolder
import android.support.v7.widget.*
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixritro.encountergenerator.data.Blueprint2
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.utils.*
import com.ixritro.slang.extensions.defaultPrefs
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import wiki.WikiServer
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MonsterSheetTest {

    @Before
    fun start() {
        // Started first, so baseUrl() is valid for every URL the sheet builds and the test
        // compares.
        WikiServer.start(Files.createTempDirectory("files"))
        // With no arguments the BlackRed directory is left empty, with no myMonsters.json at all.
        writeMyMonsters()
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(MonsterSheet::class.java, intent).setup().get()
    /**
     * Loads the bundled JSON library and passes the first monster with that exact name; first
     * throws NoSuchElementException when no name matches.
     */
    private fun bundled(name: String) = open(Intent().putExtra("monster data",
            monstersJsonToList(loadJSONLibrary(RuntimeEnvironment.getApplication())!!).first { it.name == name }))

    private fun Activity.text(vararg ids: Int) = ids.joinToString(" ") { findViewById<TextView>(it).text }
    private fun MonsterSheet.page(page: Int, id: Int): List<String> {
        // Pages are built only after the pager turns to them, so the wrapper is looked up only
        // once waitFor has seen it.
        findViewById<ViewPager>(R.id.monster_viewpager).currentItem = page
        waitFor { findViewById<ViewGroup>(id) != null }
        // Returns the title of each row in the wrapper, in child order.
        return findViewById<ViewGroup>(id).let { w -> (0 until w.childCount).map { w.getChildAt(it).findViewById<TextView>(R.id.row_action_title).text.toString() } }
    }
    private fun MonsterSheet.tabs() = findViewById<TabLayout>(R.id.monster_tablayout).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }
    /**
     * Waits until the toolbar menu has items, because the sheet's menu is not there right after
     * setup.
     */
    private fun MonsterSheet.menu() = findViewById<Toolbar>(R.id.toolbar_base).also { t -> waitFor { t.menu.size() > 0 } }.menu
    private fun MonsterSheet.viewImage(): String {
        val header = findViewById<ImageView>(R.id.iv_scroll_header)
        // The header only gets a drawable once its image has loaded, so the tap waits for that.
        waitFor { header.drawable != null }
        header.performClick()
        // Also checks that the started intent is a VIEW action, and returns its URL.
        return shadowOf(this).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString
    }

    // header, tabs (Legendary only when present, reactions), wiki image through the stand-in
    @Test
    fun sheetShowsHeaderTabsAndWikiImage() {
        val dragon = bundled("Adult Red Dragon")
        assertEquals("Adult Red Dragon", dragon.findViewById<CollapsingToolbarLayout>(R.id.ctl_edit_fighters).title)
        assertEquals("Huge dragon, chaotic evil 19 AC (natural armor) 256 HP (19d12 + 133) 40 ft. 40 ft. climb\n80 ft. fly CR 17 18000 XP",
                dragon.text(R.id.monster_type_alignment, R.id.monster_ac, R.id.monster_ac_notes, R.id.monster_hp, R.id.monster_hp_notes,
                        R.id.monster_speed, R.id.monster_speed_notes, R.id.monster_cr, R.id.monster_cr_notes))
        assertEquals(listOf("Abilities", "Traits", "Actions", "Legendary actions"), dragon.tabs())
        // Builds "value save " from the Dex ability view and appends the senses text to it.
        assertEquals("10 (0) Save: +6 Passive Perception 23, blindsight 60 ft., darkvision 120 ft.", dragon.findViewById<View>(R.id.monster_dex).run {
            "${findViewById<TextView>(R.id.abilityview_value).text} ${findViewById<TextView>(R.id.abilityview_save).text} " } +
                dragon.findViewById<View>(R.id.monster_senses).findViewById<TextView>(R.id.tav_value).text)
        assertEquals(listOf("Damage immunities", "Legendary Resistance"), dragon.page(1, R.id.monster_qualities_wrapper))
        assertEquals(listOf("Detect", "Tail Attack", "Wing Attack"), dragon.page(3, R.id.monster_legendary_wrapper))
        // Duplicate and delete are hidden for a bundled monster.
        assertFalse(dragon.menu().findItem(R.id.action_duplicate).isVisible || dragon.menu().findItem(R.id.action_delete).isVisible)
        assertEquals(WikiServer.baseUrl() + "/images/red_dragon.png/revision/latest/scale-to-width/600", dragon.viewImage())

        val captain = bundled("Bandit Captain")
        assertEquals(listOf("Abilities", "Traits", "Actions"), captain.tabs())
        // Reactions appear on page 2, the Actions page, as their own wrapper.
        assertEquals(listOf("Parry"), captain.page(2, R.id.monster_actions_react_wrapper))
    }

    // a My monsters sheet: stored image, edit refreshes, duplicate, delete with confirm
    @Test
    fun savedMonsterEditDuplicateDelete() {
        // The saved copy holds a full image URL, which the sheet opens unchanged, with no scale
        // suffix added.
        writeMyMonsters(cat.copy(ac = cat.ac.copy(notes = "(fur)"), imageUrl = WikiServer.baseUrl() + "/images/wolf.png"))
        val library = openLibrary()
        val mine = library.findViewById<RecyclerView>(R.id.rv_monsters_library_withempty)
        waitFor { mine.adapter?.itemCount == 1 }
        mine.row(0).performClick()
        val sheet = open(shadowOf(library).nextStartedActivity)
        assertEquals(WikiServer.baseUrl() + "/images/wolf.png", sheet.viewImage())
        assertEquals("(fur)", sheet.text(R.id.monster_ac_notes))

        sheet.menu().performIdentifierAction(R.id.action_edit, 0)
        // The edited monster is copied from the edit intent's own extra, so it keeps id "77".
        val edit = shadowOf(sheet).nextStartedActivityForResult
        val edited = (edit.intent.getSerializableExtra("monster data") as Monster)
                .copy(name = "Cave Lion", ac = cat.ac, legendaryActions = listOf(Blueprint2("Roar", "Loud.")))
        // Delivering RESULT_OK refreshes the sheet in place: new title, AC notes cleared, and four
        // tabs because legendary actions are no longer empty.
        shadowOf(sheet).receiveResult(edit.intent, Activity.RESULT_OK, Intent().putExtra("monster data", edited))
        assertEquals("Cave Lion", sheet.findViewById<CollapsingToolbarLayout>(R.id.ctl_edit_fighters).title)
        assertEquals("", sheet.text(R.id.monster_ac_notes))
        assertEquals(4, sheet.tabs().size)

        // Re-reads the stored file on each call and treats a blank file as an empty array.
        val ids = { monstersJsonToList(JSONArray(loadMyMonsters(sheet).ifBlank { "[]" })).map { it.id } }
        sheet.menu().performIdentifierAction(R.id.action_duplicate, 0)
        // The duplicate is stored second with a new id, so the wait needs two entries, a second id
        // other than "77", and the snackbar view.
        waitFor { ids().size == 2 && ids()[1] != "77" && sheet.findViewById<View>(android.support.design.R.id.snackbar_text) != null }
        assertEquals("Monster duplicated", sheet.text(android.support.design.R.id.snackbar_text))

        sheet.menu().performIdentifierAction(R.id.action_delete, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { sheet.isFinishing && ids() == listOf("77") } // after duplicating, the sheet shows the duplicate
    }

    // the look-up: a sub-species searched by its own name (unknown here), quality preference, article without image
    @Test
    fun wikiLookUpScalesByQualityAndReportsMisses() {
        val context = RuntimeEnvironment.getApplication()
        // commit() writes the preference synchronously, so the searches started next already see
        // quality "0".
        context.defaultPrefs().edit().putString(context.getString(R.string.pref_key_img_quality), "0").commit()
        val results = mutableMapOf<String, String>()
        // The three names cover a parenthesised sub-species, a name that cleans down to "Wolf",
        // and an article without an image.
        for (name in listOf("Wolf (Dire)", "Giant Wolf", "Mimic"))
            searchWikiForImage(context, name, object : VolleyCallback<ViewHolder> {
                override fun onVolleySuccess(result: String, id: Int, holder: ViewHolder?) { results[name] = result }
                override fun onVolleyError(result: String, id: Int, holder: ViewHolder?) { results[name] = "error $result" }
            }, null, 0)
        // The callbacks arrive asynchronously and in any order; results is keyed by name, so order
        // does not matter.
        waitFor { results.size == 3 }
        assertEquals(mapOf("Wolf (Dire)" to "error ", "Giant Wolf" to WikiServer.baseUrl() + "/images/wolf.png/revision/latest/scale-to-width/200",
                "Mimic" to "error null"), results)
    }
}
