/*
 * Robolectric tests that drive MainActivity through its picker dialogs and generate button. They
 * check the generated creatures, the return to the seed screen on back, the ignoring of a repeated
 * tap, the activities a creature or hazard row starts with their extras and request codes, and the
 * hand-off to the tracker app. Helpers share one pattern: perform a click, then run the main
 * looper so posted work happens before the next assertion. Results from background work are waited
 * for through idleUntil with a condition on the creature list.
 */
package com.ixritro.encountergenerator

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Environment
import android.os.Parcel
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.*
import biz.kasual.materialnumberpicker.MaterialNumberPicker
import com.google.gson.Gson
import com.ixritro.encountergenerator.data.*
import com.ixritro.encountergenerator.listcomponents.BattleAdapterK
import com.ixritro.encountergenerator.newMonster.NewMonsterActivity
import com.ixritro.encountergenerator.travelCalendar.EncounterActivity
import com.ixritro.encountergenerator.utils.monsterToCreature
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EncounterGeneratorTest {

    /**
     * Depth-first search that returns this view first if it is an instance of c, then every
     * matching descendant, so single() on the result fails when a dialog holds zero or two such
     * views.
     */
    private fun <T : View> View.all(c: Class<T>): List<T> = listOfNotNull(this.takeIf { c.isInstance(it) }?.let { c.cast(it) }) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(c) } } ?: listOf())
    /**
     * Runs the main looper after the click so dialogs and posted updates exist before the caller
     * reads them.
     */
    private fun View.click() = performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    private fun MainActivity.tap(id: Int) = findViewById<View>(id).click()
    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The adapter's backing list, used as the source of truth for what was generated.
     */
    private fun rows(a: MainActivity) = (a.findViewById<RecyclerView>(R.id.rv_creatures_list).adapter as BattleAdapterK).mCreaturesList
    /**
     * A RecyclerView creates child views only after measure and layout, so this lays it out in a
     * 1000x2000 area; index must fall on a row that fits in that area.
     */
    private fun firstRow(rv: RecyclerView, index: Int = 0) = rv.apply { measure(0, 0); layout(0, 0, 1000, 2000) }.getChildAt(index)
    /**
     * Expected row and tracker name: a Creature of count 3 named Dire Mole gives "3x Dire Mole",
     * and a count of 1 gives just the name.
     */
    private fun label(c: Creature) = (if (c.numberOfCreatures > 1) "${c.numberOfCreatures}x " else "") + c.name

    /** Taps a seed label or arrow, chooses the picker's value (1-based) and OK. */
    private fun pick(a: MainActivity, view: Int, value: Int) {
        a.tap(view)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog holds a single MaterialNumberPicker, and its value is set directly instead of
        // scrolling.
        dialog.window!!.decorView.all(MaterialNumberPicker::class.java).single().value = value
        dialog.getButton(BUTTON_POSITIVE).click()
    }

    /**
     * Defaults to a freshly started MainActivity. It waits until the list view exists and has
     * rows, since generation finishes after the tap returns.
     */
    private fun generate(a: MainActivity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()) =
        a.also { it.tap(R.id.btn_generate); idleUntil { it.findViewById<View>(R.id.rv_creatures_list) != null && rows(it).isNotEmpty() } }

    private fun regenerate(a: MainActivity) {
        // Advances the looper clock by 600 ms first, so this tap is not inside the window in which
        // a repeated tap is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val before = rows(a).first()
        a.tap(R.id.btn_scngenerated_generate)
        // Compares by identity: a regenerated list yields new Creature objects, so an unchanged
        // first object means nothing happened yet.
        idleUntil { rows(a).first() !== before }
    }

    // pick the party, generate, generate again (not twice within 600 ms), back, pick again
    @Test
    fun generatesForPickedPartyAndBackShowsIt() {
        val a = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // After these picks, the seed screen shown on back must read two heroes, level 5 and
        // mountain, as asserted below.
        pick(a, R.id.tv_1_1, 2); pick(a, R.id.tv_hero_avglevel, 5); pick(a, R.id.tv_3_2, 2)
        generate(a)
        val row = firstRow(a.findViewById(R.id.rv_creatures_list))
        // Difficulty and attitude must each be one of their localized labels, and every creature
        // must belong to the mountain environment picked.
        assertTrue(text(a, R.id.tv_difficulty) in listOf(R.string.easy, R.string.medium, R.string.hard, R.string.deadly).map(a::getString) &&
            text(a, R.id.tv_attitude) in listOf(R.string.hostile, R.string.friendly, R.string.neutral).map(a::getString) &&
            rows(a).all { it.environment.contains("mountain") })
        // The bound first row shows the same label and challenge rating as the first Creature in
        // the adapter list.
        assertEquals(listOf(label(rows(a)[0]), rows(a)[0].challengeRating), listOf(R.id.tv_item_name, R.id.tv_challenge).map { row.findViewById<TextView>(it).text.toString() })
        regenerate(a)
        val shown = rows(a).first()
        // This tap comes right after regenerate, without the 600 ms wait, so the following
        // assertion expects the same first creature object.
        a.tap(R.id.btn_scngenerated_generate)
        // idleUntil with a true condition only gives pending work a chance to run before the
        // identity check.
        Thread.sleep(300); idleUntil { true }
        assertSame(shown, rows(a).first())
        // Back from the generated screen returns to the seed screen with the earlier picks still
        // shown.
        a.onBackPressed()
        val seed = { listOf(text(a, R.id.tv_hero_number), text(a, R.id.tv_hero_avglevel), text(a, R.id.tv_environment)) }
        assertEquals(listOf(a.getString(R.string.two), "5", a.getString(R.string.mountain)), seed())
        // Picking 6 heroes shows the "many" label, and the level and environment picks show 12 and
        // desert.
        pick(a, R.id.tv_hero_number, 6); pick(a, R.id.tv_2_1, 12); pick(a, R.id.tv_environment, 4)
        val picked = listOf(a.getString(R.string.many), "12", a.getString(R.string.desert))
        assertEquals(picked, seed())
        // The second generation on the same activity uses the new seed, so every creature is from
        // the desert.
        assertTrue(rows(generate(a)).all { it.environment.contains("desert") })
        a.onBackPressed()
        // A second back keeps the latest picks rather than resetting them.
        assertEquals(picked, seed())
    }

    // a library creature opens its sheet; one no longer in the library offers to create it
    @Test
    fun creatureOpensSheetOrOffersNewMonster() {
        val a = generate()
        firstRow(a.findViewById(R.id.rv_creatures_list)).click()
        val sheet = shadowOf(a).nextStartedActivityForResult
        // The sheet is started for a result with request code 8256 and carries the tapped
        // creature's Monster under "monster data".
        assertEquals(listOf(MonsterSheet::class.java.name, "8256", rows(a)[0].name), listOf(sheet.intent.component!!.className,
            "${sheet.requestCode}", (sheet.intent.getSerializableExtra("monster data") as Monster).name))

        // This creature is built from a Monster that is not in the library, so tapping it offers
        // creation instead of a sheet.
        val mole = monsterToCreature(Monster(name = "Dire Mole", challenge = "1", type = "Medium beast, unaligned", initiativeModifier = "1"))
        mole.numberOfCreatures = 3
        // The encounter is passed as Gson JSON under KEY_ENCOUNTER, the form EncounterActivity
        // reads it in.
        val data = Gson().toJson(Encounter(null, arrayListOf(mole), "easy", 600, 1200, environment = "forest"))
        val e = Robolectric.buildActivity(EncounterActivity::class.java, Intent().putExtra(KEY_ENCOUNTER, data)).setup().get()
        firstRow(e.findViewById(R.id.rv_creatures_list)).click()
        // Exactly one button in the window must carry the create-monster label; single() fails
        // otherwise.
        e.window.decorView.all(Button::class.java).single { it.text == e.getString(R.string.action_create_monster) }.click()
        val create = shadowOf(e).nextStartedActivityForResult
        val m = create.intent.getSerializableExtra("monster data") as Monster
        // The editor opens with request code 7269 and the creature's fields. Dex 12 is expected
        // from initiativeModifier "1", a value not given directly.
        assertEquals(listOf("NewMonsterActivity", "7269", "Dire Mole", "1", "Medium beast, unaligned", "12"),
            listOf(create.intent.component!!.shortClassName.substringAfterLast('.'), "${create.requestCode}", m.name, m.challenge, m.type, m.abilities.dex))
    }

    // an edit saved from the sheet of an encounter's creature is what the same creature opens next
    @Test
    fun sheetEditFromEncounterReloadsMonsters() {
        grantStorage()
        // A user monster of CR 1/8 tied only to aquatic, saved before MainActivity loads its
        // monsters.
        writeMyMonsters(Monster(id = "mole", name = "Dire Mole", challenge = "1/8", type = "Medium beast, unaligned", ac = AC("12"), environment = listOf("aquatic")))
        val mine = File(Environment.getExternalStorageDirectory(), "BlackRed/myMonsters.json")
        val a = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // Per the comment, one level-1 hero at sea allows only CR 1/8, so the mole can appear
        // among the generated creatures.
        pick(a, R.id.tv_hero_number, 1); pick(a, R.id.tv_environment, 7) // one hero of level 1 at sea: CR 1/8 only
        generate(a)
        // Generation is random, so it regenerates up to 60 times until the mole shows up; the test
        // still proceeds if it never does.
        repeat(60) { if (rows(a).none { it.name == "Dire Mole" }) regenerate(a) }
        // Clicks the row at the mole's index and returns the sheet intent the click started.
        fun tapMole() = firstRow(a.findViewById(R.id.rv_creatures_list), rows(a).indexOfFirst { it.name == "Dire Mole" }).click()
            .let { shadowOf(a).nextStartedActivityForResult }
        val opened = tapMole()
        // Android hands the sheet a copy of the monster (the intent crosses a parcel), not the generator's own
        val delivered = Parcel.obtain().run { opened.intent.writeToParcel(this, 0); setDataPosition(0); Intent.CREATOR.createFromParcel(this) }
        // The extras hold a Serializable Monster, so its class loader is set before the sheet
        // reads them.
        val sheet = Robolectric.buildActivity(MonsterSheet::class.java, delivered.apply { setExtrasClassLoader(Monster::class.java.classLoader) }).setup().get()
        shadowOf(sheet).clickMenuItem(R.id.action_edit)
        val editing = shadowOf(sheet).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(NewMonsterActivity::class.java, editing.intent).setup().get()
        edit.findViewById<EditText>(R.id.newmon_tiet_ac).run { requestFocus(); setText("15") }
        shadowOf(edit).clickMenuItem(R.id.action_save)
        // The file may be absent or half written while saving, so a read or parse failure counts
        // as not yet saved.
        idleUntil { runCatching { Gson().fromJson(mine.readText(), Array<Monster>::class.java).single().ac.value == "15" }.getOrDefault(false) }
        edit.onBackPressed()
        // Results are passed back by hand: editor to sheet, then sheet to MainActivity, in the
        // order the screens were opened.
        shadowOf(sheet).receiveResult(editing.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        sheet.onBackPressed()
        shadowOf(a).receiveResult(opened.intent, shadowOf(sheet).resultCode, shadowOf(sheet).resultIntent)
        // Retaps until the sheet intent's Monster has AC 15, which requires MainActivity to reload
        // monsters after the result.
        idleUntil { (tapMole()?.intent?.getSerializableExtra("monster data") as Monster?)?.ac?.value == "15" }
    }

    // the hazard line opens that hazard
    @Test
    fun hazardLineOpensHazardDetail() {
        val a = generate()
        // A hazard line appears only in some generations, so it regenerates up to 60 times while
        // the line is not visible.
        repeat(60) { if (a.findViewById<View>(R.id.generated_hazard).visibility != View.VISIBLE) regenerate(a) }
        a.tap(R.id.generated_hazard)
        val started = shadowOf(a).nextStartedActivity
        assertEquals("HazardDetailActivity", started.component!!.shortClassName.substringAfterLast('.'))
        // The started hazard belongs to the default seed's forest environment and carries a
        // non-blank placement.
        assertTrue((started.getSerializableExtra("hazard data") as Hazard).run { environment.contains("forest") && placement.isNotBlank() })
    }

    // run without the tracker (store page dialog), then with it (encounter as JSON), and the drawer item
    @Test
    fun runOffersStoreOrStartsTracker() {
        val a = generate()
        // Without the tracker app installed, the tap opens a dialog whose positive button starts a
        // store page intent.
        a.tap(R.id.btn_scngenerated_run_encounter)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).click()
        assertEquals("market://details?id=com.ixritro.ddinitiative", shadowOf(a).nextStartedActivity.dataString)
        installTracker()
        a.tap(R.id.btn_scngenerated_run_encounter)
        // With the tracker installed, the same tap starts its MainActivity directly.
        val run = shadowOf(a).nextStartedActivity
        assertEquals("com.ixritro.ddinitiative.MainActivity", run.component!!.className)
        val json = JSONArray(run.getStringExtra("Generated encounter data"))
        // The JSON array holds one object per row, and each Name uses the same "Nx " prefix as
        // label.
        assertEquals(rows(a).map(::label), (0 until json.length()).map { json.getJSONObject(it).getString("Name") })
        // The drawer item launches an activity in the tracker's package.
        a.onNavigationItemSelected(a.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_init_tracker))
        assertEquals("com.ixritro.ddinitiative", shadowOf(a).nextStartedActivity.component!!.packageName)
    }
}
