/*
 * Drives NewMonsterActivity end to end: filling the form through its pickers, adder dialogs and
 * trait rows, saving to BlackRed/myMonsters.json or to a preference draft, and reading the monster
 * back through the "monster data" result extra that Back sets. Each test starts with no BlackRed
 * directory. pick turns the NumberPicker in the latest dialog to a label and confirms it; add
 * selects a spinner choice, types number and notes, and confirms; ok clicks the positive button
 * and idles the looper. The tests check the CR-to-proficiency mapping, the average HP formula, the
 * adders' string forms, survival across recreation, replace-or-append on save, and the permission,
 * draft and reset paths.
 */
package com.ixritro.encountergenerator

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.design.widget.*
import android.support.v7.app.AlertDialog
import android.support.v7.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.*
import com.google.gson.Gson
import com.ixritro.encountergenerator.data.*
import com.ixritro.encountergenerator.monstersLibrary.MonstersLibrary
import com.ixritro.encountergenerator.monstersLibrary.MyMonstersPageFragment
import com.ixritro.encountergenerator.newMonster.NewMonsterActivity
import com.ixritro.encountergenerator.utils.monstersJsonToList
import com.ixritro.encountergenerator.view.AbilityAndSaveView
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NewMonsterActivityTest {
    /**
     * A getter, so the path is built from the external storage directory at each use.
     */
    private val file get() = File(Environment.getExternalStorageDirectory(), "BlackRed/myMonsters.json")
    // null while the file is being rewritten (FileWriter empties it first)
    private val names get() = runCatching { monstersJsonToList(JSONArray(file.readText())).map { it.name } }.getOrNull()

    @Before
    fun clean() {
        // Removing the parent clears the whole BlackRed directory, not just the JSON file.
        file.parentFile?.deleteRecursively()
    }

    /**
     * setClass points a bare Intent() at NewMonsterActivity, so callers can pass extras alone.
     */
    private fun open(i: Intent = Intent()) = Robolectric.buildActivity(NewMonsterActivity::class.java,
            i.setClass(RuntimeEnvironment.getApplication(), NewMonsterActivity::class.java)).setup().get()
    private fun v(a: Activity, id: Int) = a.findViewById<View>(id)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    /**
     * Focuses the field first, as a user would, and then sets its text.
     */
    private fun type(v: View, id: Int, s: String) = v.findViewById<EditText>(id).run { requestFocus(); setText(s) }
    private fun type(a: Activity, id: Int, s: String) = type(a.window.decorView, id, s)
    /**
     * The result extra is read after onBackPressed, which is where these tests expect it to be
     * set.
     */
    private fun returned(a: Activity) = shadowOf(a).resultIntent.getSerializableExtra("monster data") as Monster
    private fun ok() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the main looper so work posted by the dialog's click handler runs before the test
        // continues.
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Flattens the view tree in pre-order, the root first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    // a picker label tapped, the array picker turned to [value], confirmed; an adder's dialog filled and confirmed
    private fun pick(a: Activity, id: Int, value: String) {
        v(a, id).performClick()
        // NumberPicker values here start at 1, so the label's index in displayedValues is shifted
        // by one; a label that is not there gives indexOf -1 and value 0.
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<NumberPicker>().single().run { this.value = displayedValues.indexOf(value) + 1 }
        ok()
    }

    private fun add(a: Activity, adder: Int, choice: String, number: String = "", notes: String = "", button: Int = R.id.stringadder_addbutton) {
        // The skill adder has its own button id, which callers pass as button.
        v(a, adder).findViewById<View>(button).performClick()
        val d = ShadowDialog.getLatestDialog().window!!.decorView
        // first throws if choice is not among the spinner items.
        d.findViewById<Spinner>(R.id.inputdialog_picker).run { setSelection((0 until count).first { getItemAtPosition(it) == choice }) }
        type(d, R.id.inputdialog_edittext, number)
        type(d, R.id.inputdialog_edittext_notes, notes)
        ok()
    }

    // rows of a TraitAdderView's visible root (the last one it added), after [adds] taps on its add button
    private fun rows(a: Activity, id: Int, adds: Int = 0) = (v(a, id) as ViewGroup).run { getChildAt(childCount - 1) }
            .apply { repeat(adds) { findViewById<View>(R.id.traitadder_addbutton).performClick() } }.findViewById<ViewGroup>(R.id.traitadder_traits_list)

    private fun snackShown(a: Activity, id: Int): Boolean {
        // Advances one second so that a snackbar has time to appear before the view texts are
        // scanned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return views(a.window.decorView).any { it is TextView && it.text.toString() == a.getString(id) }
    }

    // drawer -> New monster, fill, save; My monsters lists it, its sheet shows it; an edit from the sheet comes back
    @Test
    fun createdMonsterAppearsInMyMonstersAndOnSheetAndAnEditComesBack() {
        grantStorage()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_new_monster))
        val nm = open(shadowOf(main).nextStartedActivity)
        type(nm, R.id.newmon_name_tiet, "Bog Hound")
        pick(nm, R.id.newmon_cr_tv, "5")
        pick(nm, R.id.newmon_tv_size, "Large")
        v(nm, R.id.save_con).run { type(this, R.id.savingthrow_tiet, "14"); performClick() }
        type(nm, R.id.newmon_tiet_hitdices, "4")
        add(nm, R.id.newmon_adder_speed, "fly", "60", "hover")
        rows(nm, R.id.newmon_adder_traits, 1).getChildAt(0).let { type(it, R.id.row_trait_name_tiet, "Keen Smell"); type(it, R.id.row_trait_content_tiet, "Sniffs.") }
        v(nm, R.id.iv_newmon_image).performClick()
        val picking = shadowOf(nm).nextStartedActivityForResult
        // Only the low 16 bits are compared, because a request started from a fragment carries
        // extra bits in the upper half.
        assertEquals(5316, picking.requestCode and 0xffff)
        shadowOf(nm).receiveResult(picking.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://pics/hound.png")))
        // The picked image URI gets a persisted read permission.
        assertEquals(listOf("content://pics/hound.png"), nm.contentResolver.persistedUriPermissions.map { it.uri.toString() })
        shadowOf(nm).clickMenuItem(R.id.action_save)
        assert(snackShown(nm, R.string.message_saved_library))
        // The write may land after clickMenuItem returns, so the test waits on the file itself.
        idleUntil { file.exists() && names == listOf("Bog Hound") }
        nm.onBackPressed()
        returned(nm).run { assertEquals(listOf(listOf(Save("Con", "5")), listOf(Blueprint2("Keen Smell", "Sniffs.")), "content://pics/hound.png"), listOf(saves, traits, imageUrl)) }

        // Built without an intent; its My monsters page reads the file the save just wrote.
        val lib = Robolectric.buildActivity(MonstersLibrary::class.java).setup().get()
        val rv = lib.supportFragmentManager.fragments.filterIsInstance<MyMonstersPageFragment>().single().view!!.findViewById<RecyclerView>(R.id.rv_monsters_library_withempty)
        idleUntil { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.run { assertEquals("Bog Hound", text(this, R.id.tv_monster_name)); performClick() }
        val sheet = Robolectric.buildActivity(MonsterSheet::class.java, shadowOf(lib).nextStartedActivity).setup().get()
        assertEquals("Bog Hound", sheet.findViewById<CollapsingToolbarLayout>(R.id.ctl_edit_fighters).title)
        assertEquals(listOf("CR 5", "30 HP", "4d10", "fly 60 ft. (hover)"), listOf(R.id.monster_cr, R.id.monster_hp, R.id.monster_hp_notes, R.id.monster_speed).map { text(sheet, it) })

        shadowOf(sheet).clickMenuItem(R.id.action_edit)
        val editing = shadowOf(sheet).nextStartedActivityForResult
        val edit = open(editing.intent)
        assertEquals("Bog Hound", text(edit, R.id.newmon_name_tiet))
        type(edit, R.id.newmon_tiet_ac, "15")
        edit.onBackPressed()
        // Passes the edit screen's own result code and intent back to the sheet as its activity
        // result.
        shadowOf(sheet).receiveResult(editing.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals("15 AC", text(sheet, R.id.monster_ac))
    }

    // the CR picker's position gives the proficiency message and the saves' bonus; so does a reopened CR
    @Test
    fun proficiencyFollowsCrPosition() {
        val nm = open()
        val str = nm.findViewById<AbilityAndSaveView>(R.id.save_str).apply { performClick() }
        // CR 0 to 4 give +2, 5 gives +3, 13 gives +5, 20 gives +6, 28 gives +8 and 30 gives +9;
        // the proficient Str save is the bonus plus that value.
        for ((cr, p) in listOf("0" to 2, "4" to 2, "5" to 3, "13" to 5, "20" to 6, "28" to 8, "30" to 9)) {
            pick(nm, R.id.newmon_cr_tv, cr)
            assertEquals(listOf("Proficiency +$p", p), listOf(text(nm, R.id.newmon_tv_proficiency_message), str.saveBonus - str.bonus))
        }
        assertEquals("Proficiency +6", text(open(Intent().putExtra("monster data", Monster(challenge = "17"))), R.id.newmon_tv_proficiency_message))
        // a score typed into a proficient save keeps the proficiency; initiative is the plain Dex bonus
        val dex = nm.findViewById<AbilityAndSaveView>(R.id.save_dex).apply { performClick() }
        // With CR 30 still picked from the loop, Dex 14 gives +2 plus proficiency 9, so the save
        // is 11.
        type(dex, R.id.savingthrow_tiet, "14")
        assertEquals(listOf(11, "Save: +11"), listOf(dex.saveBonus, text(dex, R.id.savingthrow_save)))
        nm.onBackPressed()
        // Initiative is the Dex bonus of 2, without proficiency.
        assertEquals("2", returned(nm).initiativeModifier)
    }

    // average HP: size -> hit die; dice x (die / 2 + 0.5) + dice x Con bonus, floored, at least 1; no dice -> 0
    @Test
    fun averageHpFromSizeDiceAndCon() {
        val nm = open()
        // Huge gives d12 and Con 9 gives -1: 3 dice are 3 × 6.5 − 3 = 16.5, floored to 16, and
        // blank dice give 0.
        pick(nm, R.id.newmon_tv_size, "Huge")
        type(v(nm, R.id.save_con), R.id.savingthrow_tiet, "9")
        val avg = { dice: String -> type(nm, R.id.newmon_tiet_hitdices, dice); text(nm, R.id.newmon_tv_avghp) }
        assertEquals(listOf("d12", "Average HP: 16", "Average HP: 0"), listOf(text(nm, R.id.newmon_tv_hitdie), avg("3"), avg("")))
        // A d4 with Con 1 (−5) gives 2.5 − 5 = −2.5 for one die, raised to the minimum of 1.
        pick(nm, R.id.newmon_tv_hitdie, "d4")
        type(v(nm, R.id.save_con), R.id.savingthrow_tiet, "1")
        assertEquals("Average HP: 1", avg("1"))
        nm.onBackPressed()
        assertEquals(HP("1", "1d4"), returned(nm).hp)
    }

    // the adders' string forms; a tap on the list drops its last entry; deleting the second of two blank trait rows
    @Test
    fun addersWriteTheirStringForms() {
        val nm = open()
        // "Walk" writes the bare distance, a choice with no number gets "0 ft.", and each entry
        // ends with ", " apart from the last, which ends with a space.
        add(nm, R.id.newmon_adder_speed, "Walk", "30"); add(nm, R.id.newmon_adder_speed, "swim"); add(nm, R.id.newmon_adder_speed, "fly", "9")
        assertEquals("30 ft., swim 0 ft., fly 9 ft. ", text(nm, R.id.stringadder_valuetv))
        v(nm, R.id.stringadder_valuetv).performClick()
        add(nm, R.id.newmon_adder_senses, "darkvision", "60")
        add(nm, R.id.newmon_adder_environment, "forest")
        add(nm, R.id.newmon_adder_conditions, "charmed", notes = "while fed")
        add(nm, R.id.newmon_skilladder, "Stealth", "4", button = R.id.skilladder_addbutton)
        // The languages dialog is filled through its text field only, with no spinner choice.
        v(nm, R.id.newmon_adder_languages).findViewById<View>(R.id.stringadder_addbutton).performClick()
        type(ShadowDialog.getLatestDialog().window!!.decorView, R.id.inputdialog_edittext, "Common")
        ok()
        // Two taps give two blank rows; the second is deleted after confirmation and the first is
        // named "Bite".
        val rows = rows(nm, R.id.newmon_adder_actions, 2)
        assertEquals(1, (v(nm, R.id.newmon_adder_actions) as ViewGroup).childCount) // the list's layout, not stacked twice
        rows.getChildAt(1).findViewById<View>(R.id.row_trait_delete).performClick()
        ok()
        type(rows.getChildAt(0), R.id.row_trait_name_tiet, "Bite")
        nm.onBackPressed()
        returned(nm).run {
            assertEquals(listOf(listOf("30 ft.", "swim 0 ft."), listOf("darkvision 60 ft."), listOf("forest"), listOf("charmed (while fed)"), listOf("Common"),
                    listOf(Skill("Stealth", "4")), listOf(Blueprint2("Bite"))), listOf(speed, senses, environment, conditionImmunities, languages, skills, actions))
        }
    }

    // a rotation re-creates the pages: they show, edit and save the same monster
    @Test
    fun recreatedPagesKeepTheMonster() {
        // The controller is kept so that recreate() can be called on it.
        val c = Robolectric.buildActivity(NewMonsterActivity::class.java, Intent(RuntimeEnvironment.getApplication(), NewMonsterActivity::class.java)
                .putExtra("monster data", Monster(id = "5", name = "Ogre", challenge = "2"))).setup()
        type(c.get(), R.id.newmon_name_tiet, "Ogre Chief")
        // recreate() destroys the activity and builds a new one, as a rotation does; the typed
        // name must survive.
        val nm = c.recreate().get()
        assertEquals("Ogre Chief", text(nm, R.id.newmon_name_tiet))
        type(rows(nm, R.id.newmon_adder_actions, 1).getChildAt(0), R.id.row_trait_name_tiet, "Club")
        nm.onBackPressed()
        returned(nm).run { assertEquals(listOf("Ogre Chief", listOf(Blueprint2("Club"))), listOf(name, actions)) }
    }

    // Save: a known id is replaced in place; a new monster is appended (here by Back, which autosaves)
    @Test
    fun saveReplacesKnownIdInPlaceAndAppendsNewOnes() {
        grantStorage()
        file.parentFile!!.mkdirs()
        // Seeds the file with two monsters so that the order is visible after the replace.
        file.writeText(Gson().toJson(listOf(Monster(id = "1", name = "Adder", challenge = "1"), Monster(id = "2", name = "Bat", challenge = "1"))))
        val bat = open(Intent().putExtra("monster data", Monster(id = "2", name = "Bat", challenge = "1")))
        type(bat, R.id.newmon_name_tiet, "Big Bat")
        shadowOf(bat).clickMenuItem(R.id.action_save)
        // Saving id "2" replaces "Bat" at the same position instead of appending it.
        idleUntil { names == listOf("Adder", "Big Bat") }
        val crab = open()
        type(crab, R.id.newmon_name_tiet, "Crab")
        pick(crab, R.id.newmon_cr_tv, "1/8")
        // Back saves a new monster too and appends it at the end.
        crab.onBackPressed()
        idleUntil { names == listOf("Adder", "Big Bat", "Crab") }
    }

    // no permission: Save keeps the draft, resumed by the next open; a refusal says so. With it, no name or no CR:
    // the "no name" snackbar, nothing written. Reset asks, then overwrites the draft
    @Test
    fun draftWithoutPermissionNoNameBranchAndReset() {
        // Reads the draft's name from the "monster auto save" preference.
        val draft = { Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("monster auto save", ""), Monster::class.java).name }
        val nm = open()
        type(nm, R.id.newmon_name_tiet, "Imp")
        // Storage is not granted yet, so Save only writes the draft.
        shadowOf(nm).clickMenuItem(R.id.action_save)
        assertEquals("Imp", draft())
        // −1 is PackageManager.PERMISSION_DENIED, which brings up the refusal toast.
        nm.onRequestPermissionsResult(122, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(-1))
        assertEquals(nm.getString(R.string.error_nosave_permission), ShadowToast.getTextOfLatestToast())
        grantStorage()
        val again = open()
        assertEquals("Imp", text(again, R.id.newmon_name_tiet))
        shadowOf(again).clickMenuItem(R.id.action_save)
        // "Imp" has a name but no CR, which still gives the "no name" snackbar.
        assert(snackShown(again, R.string.message_no_name))
        // The opposite case: a CR but no name, which must write nothing.
        type(again, R.id.newmon_name_tiet, "")
        pick(again, R.id.newmon_cr_tv, "2")
        shadowOf(again).clickMenuItem(R.id.action_save)
        assertFalse(snackShown(again, R.string.message_saved_library))
        assertFalse(file.exists())
        // After confirmation Reset clears the form and overwrites the draft with the empty
        // monster.
        shadowOf(again).clickMenuItem(R.id.action_delete)
        ok()
        assertEquals(listOf("", ""), listOf(text(again, R.id.newmon_name_tiet), draft()))
    }
}
