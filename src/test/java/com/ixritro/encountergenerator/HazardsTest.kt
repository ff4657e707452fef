/*
 * Robolectric tests of the hazard screens: the library opened from the drawer with its two pages,
 * sorting and search, the detail screen with DC placeholders filled in, and the editor's create,
 * draft, validation and reset paths, ending in the stored list behind My hazards. Rows are checked
 * by binding the adapters' view holders directly. stored() rereads the saved hazards, so
 * background writes are awaited by polling it. Dialogs are driven through ShadowDialog's latest
 * dialog, and activity results are passed back by hand with receiveResult after the editor is left
 * with onBackPressed.
 */
package com.ixritro.encountergenerator

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.support.design.widget.CollapsingToolbarLayout as Ctl
import android.support.design.widget.NavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.*
import android.widget.*
import com.ixritro.encountergenerator.data.Hazard
import com.ixritro.encountergenerator.hazards.*
import com.ixritro.encountergenerator.utils.*
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HazardsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A blank store is read as an empty array, so stored() returns an empty list before anything
     * is saved.
     */
    private fun stored() = hazardsJsonToList(JSONArray(loadMyHazards(app).ifBlank { "[]" }))
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun Activity.tv(id: Int) = findViewById<TextView>(id)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun text(a: Activity, id: Int) = a.tv(id).text.toString()

    /**
     * Goes through the drawer so the library starts from the intent MainActivity actually builds,
     * then waits for both pages' adapters to load.
     */
    private fun openLibrary(): HazardsLibrary {
        grantStorage()
        val main = buildActivity(MainActivity::class.java).setup().get()
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_hazards_library))
        val lib = buildActivity(HazardsLibrary::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val p = lib.hazardsLibraryPagerAdapter
        idleUntil { p.basepage().hazardsAdapter != null && p.myHazardsPageFragment().hazardsAdapter != null }
        return lib
    }

    /** Binds each row as the list does: (name, tier, row view). */
    private fun rows(f: android.support.v4.app.Fragment): List<Triple<String, String, View>> {
        // The base page and My hazards page are different fragment types, each with its own
        // adapter field.
        val a = (f as? BaseHazardsPageFragment)?.hazardsAdapter ?: (f as MyHazardsPageFragment).hazardsAdapter!!
        return (0 until a.itemCount).map {
            // A new holder is created and bound for every position, parented to the fragment's
            // view, so all items are read, not just the visible ones.
            val v = a.onCreateViewHolder(f.view as ViewGroup, 0).also { h -> a.onBindViewHolder(h, it) }.itemView
            Triple(v.findViewById<TextView>(R.id.tv_hazard_name).text.toString(), v.findViewById<TextView>(R.id.tv_hazard_tier).text.toString(), v)
        }
    }

    /**
     * Collects visible TextView texts depth-first; views marked gone or invisible are left out, so
     * section counts reflect what is shown.
     */
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else if (v is TextView && v.visibility == View.VISIBLE) listOf(v.text.toString()) else listOf()

    private fun menu(a: Activity, id: Int) {
        // The toolbar menu may be inflated after setup, so it waits for the item before triggering
        // it.
        idleUntil { a.findViewById<Toolbar>(R.id.toolbar_base).menu.findItem(id) != null }
        a.findViewById<Toolbar>(R.id.toolbar_base).menu.performIdentifierAction(id, 0); idle()
    }

    private fun ok() { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    private fun pickTier(a: Activity, value: Int) {
        a.click(R.id.tv_newhazard_tier)
        ShadowDialog.getLatestDialog().window!!.decorView.find(NumberPicker::class.java)!!.value = value
        ok()
    }

    // drawer -> library: tabs, rows, tier sort, search; a row opens the detail
    @Test
    fun libraryTabsSortSearch() {
        val lib = openLibrary()
        val base = lib.hazardsLibraryPagerAdapter.basepage()
        val my = lib.hazardsLibraryPagerAdapter.myHazardsPageFragment().view!!
        // The bundled library has 29 hazards, while My hazards starts empty with its create button
        // shown.
        assertEquals(29, rows(base).size)
        assertEquals(View.VISIBLE, my.findViewById<View>(R.id.empty_library_message).visibility)
        assertEquals("Create hazard", my.findViewById<Button>(R.id.btn_library_create).text.toString())
        lib.click(R.id.fab_monster_library)
        lib.findViewById<RadioButton>(R.id.sortby_challenge).apply { assertEquals("Tier", text.toString()); isChecked = true }
        val tiers = rows(base).map { it.second }
        assertEquals(tiers.sorted(), tiers)
        val search = HazardsLibrary::class.java.getDeclaredField("searchView").apply { isAccessible = true }
        // searchView is set only once the menu is created, so the field is read after it becomes
        // non-null.
        idleUntil { search.get(lib) != null }
        (search.get(lib) as SearchView).setQuery("BRAMBLE", false)
        // Upper-case "BRAMBLE" still finds "Grasping Brambles", so matching ignores case.
        idleUntil { base.hazardsAdapter!!.itemCount == 1 }
        val row = rows(base).single()
        assertEquals("Grasping Brambles" to "1", row.first to row.second)
        row.third.performClick()
        assertEquals("Grasping Brambles", (shadowOf(lib).nextStartedActivity.getSerializableExtra("hazard data") as Hazard).name)
    }

    @Test @Config(qualifiers = "pt-rBR")
    fun portugueseLocaleLoadsPortugueseHazards() {
        val base = openLibrary().hazardsLibraryPagerAdapter.basepage()
        assertTrue(rows(base).any { it.first == "Sarças Agarradoras" })
    }

    // bundled hazard's detail with the DC filled in; edit returns and refreshes
    @Test
    fun detailShowsDcAndEditRefreshes() {
        grantStorage()
        val h = hazardsToList(app.resources.openRawResource(R.raw.hazards).reader().readText()).first()
        val detail = buildActivity(HazardDetailActivity::class.java, Intent(app, HazardDetailActivity::class.java).putExtra("hazard data", h)).setup().get()
        assertEquals(h.name, detail.findViewById<Ctl>(R.id.ctl_hazard_detail).title)
        assertEquals("Tier 1", text(detail, R.id.hazard_rarity))
        // For a tier 1 hazard each [DC] placeholder reads "DC 10", matching evalDC("1") in
        // hazardRules.
        assertEquals(listOf(h.description, "Effect", h.effect.replace("[DC]", "DC 10"), "Sighting",
                h.sighting.replace("[DC]", "DC 10"), "Environments", h.environment), texts(detail.findViewById(R.id.hazard_content)))
        menu(detail, R.id.action_edit)
        // A bundled hazard's detail shows edit but hides delete.
        assertFalse(detail.findViewById<Toolbar>(R.id.toolbar_base).menu.findItem(R.id.action_delete).isVisible)
        val started = shadowOf(detail).nextStartedActivityForResult
        assertEquals(7942, started.requestCode)
        val editor = buildActivity(NewHazardActivity::class.java, started.intent).setup().get()
        assertEquals("Tier 1, levels 1-4", text(editor, R.id.tv_newhazard_tier))
        editor.tv(R.id.tiet_newhazard_name).text = "Grasping Vines"
        editor.onBackPressed()
        // The editor was left with onBackPressed; its result intent is passed back as RESULT_OK so
        // the detail shows the new name.
        shadowOf(detail).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).resultIntent)
        assertEquals("Grasping Vines", detail.findViewById<Ctl>(R.id.ctl_hazard_detail).title)
        assertEquals(7, texts(detail.findViewById(R.id.hazard_content)).size)
        // leaving the editor with a cancel and no data keeps the hazard shown
        menu(detail, R.id.action_edit)
        // A cancel with null data leaves the shown hazard unchanged.
        shadowOf(detail).receiveResult(shadowOf(detail).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Grasping Vines", detail.findViewById<Ctl>(R.id.ctl_hazard_detail).title)
    }

    // create from My hazards, then duplicate and delete the created hazard
    @Test
    fun createThenDuplicateAndDelete() {
        val lib = openLibrary()
        val my = lib.hazardsLibraryPagerAdapter.myHazardsPageFragment()
        my.view!!.findViewById<Button>(R.id.btn_library_create).performClick()
        val started = shadowOf(lib).nextStartedActivityForResult
        val ed = buildActivity(NewHazardActivity::class.java, started.intent).setup().get()
        ed.tv(R.id.tiet_newhazard_name).apply { requestFocus(); text = "Ash Pit" }
        ed.tv(R.id.tiet_newhazard_effect).text = "Save [DC]"
        ed.findViewById<View>(R.id.newhazard_adder_environment).findViewById<View>(R.id.stringadder_addbutton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<Spinner>(R.id.inputdialog_picker)!!.setSelection(3)
        ok()
        // Tier 3 gives levels 11-16 and a suggested DC 14, the same as evalDC("3").
        pickTier(ed, 3)
        assertEquals("Tier 3, levels 11-16", text(ed, R.id.tv_newhazard_tier))
        assertEquals("Suggested DC 14", text(ed, R.id.tv_newhazard_dc))
        menu(ed, R.id.action_save)
        assertEquals("Ash Pit", ed.findViewById<Ctl>(R.id.ctl_hazard_creation).title)
        assertTrue(texts(ed.window.decorView).contains("Saved in your library"))
        // Saving runs in the background, so the test polls the store until the hazard appears.
        idleUntil { stored().size == 1 }
        assertEquals(listOf("Ash Pit", "3", "desert"), stored()[0].run { listOf(name, rarity, environment) })
        ed.onBackPressed()
        shadowOf(lib).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(ed).resultIntent)
        idleUntil { my.hazardsAdapter!!.itemCount == 1 }
        val row = rows(my).single()
        assertEquals("Ash Pit" to "3", row.first to row.second)
        row.third.performClick()

        val detail = buildActivity(HazardDetailActivity::class.java, shadowOf(lib).nextStartedActivity).setup().get()
        // The saved effect "Save [DC]" is shown with the tier 3 DC filled in.
        assertTrue(texts(detail.findViewById(R.id.hazard_content)).contains("Save DC 14"))
        menu(detail, R.id.action_duplicate)
        assertTrue(texts(detail.window.decorView).contains("Hazard duplicated"))
        // Duplicating adds a second stored hazard.
        idleUntil { stored().size == 2 }
        menu(detail, R.id.action_delete)
        ok()
        assertTrue(detail.isFinishing)
        idleUntil { stored().size == 1 }
        // After delete, the one left has the id the library put in the create intent's hazard
        // extra.
        assertEquals((started.intent.getSerializableExtra("hazard data") as Hazard).id, stored()[0].id)
    }

    // the editor's other branches: no permission -> draft, restored by an opening without extras; no name; reset
    @Test
    fun draftNoNameAndReset() {
        // Storage is not granted yet, so saving starts an activity for result with request code
        // 122 instead of writing.
        val first = buildActivity(NewHazardActivity::class.java).setup().get()
        first.tv(R.id.tiet_newhazard_name).text = "Draft Bog"
        menu(first, R.id.action_save)
        assertEquals(122, shadowOf(first).nextStartedActivityForResult.requestCode)
        // An editor opened without extras restores the unsaved name as a draft.
        val ed = buildActivity(NewHazardActivity::class.java).setup().get()
        assertEquals("Draft Bog", text(ed, R.id.tiet_newhazard_name))
        grantStorage()
        // With the name cleared, saving shows a message and stores nothing.
        ed.tv(R.id.tiet_newhazard_name).text = ""
        menu(ed, R.id.action_save)
        assertTrue(texts(ed.window.decorView).contains("Give it a name and a challenge first"))
        // a tier and an image picked, then reset: the screen looks as it first opened
        pickTier(ed, 3)
        // Registers an activity for ACTION_OPEN_DOCUMENT on images so the pick button's intent
        // resolves to something.
        val pics = ComponentName("pics", "pics.Pick")
        shadowOf(app.packageManager).run { addOrUpdateActivity(ActivityInfo().apply { packageName = pics.packageName; name = pics.className })
            addIntentFilterForActivity(pics, IntentFilter(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("image/*") }) }
        // A 4x4 PNG in the cache dir serves as the picked image returned by file Uri.
        val png = File(app.cacheDir, "bog.png").apply { outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        ed.click(R.id.iv_newhazard_pick)
        shadowOf(ed).receiveResult(shadowOf(ed).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val header = ed.findViewById<ImageView>(R.id.iv_scroll_header)
        idleUntil { header.drawable != null }
        menu(ed, R.id.action_delete)
        // Confirming delete in the editor resets tier, DC and header image to their first-opened
        // state.
        ok()
        assertEquals(listOf("Tier 1, levels 1-4", "Suggested DC 10"), listOf(text(ed, R.id.tv_newhazard_tier), text(ed, R.id.tv_newhazard_dc)))
        assertNull(header.drawable)
        // A new editor opens with an empty name, so reset also dropped the draft.
        assertEquals("", text(buildActivity(NewHazardActivity::class.java).setup().get(), R.id.tiet_newhazard_name))
        assertTrue(stored().isEmpty())
    }

    // leaving the library before its lists have loaded
    @Test
    fun leaveLibraryWhileLoading() {
        val loads = ArrayList<Runnable>()
        // AsyncTask work is captured instead of run, so the library can be destroyed before any
        // list loads.
        ShadowPausedAsyncTask.overrideExecutor { loads.add(it) }
        buildActivity(HazardsLibrary::class.java).setup().pause().stop().destroy()
        // The captured loads finish after destroy; the test passes if running them and the looper
        // throws nothing.
        loads.forEach { it.run() }
        idle()
    }

    @Test
    fun hazardRules() {
        val a = Hazard("1", name = "b", rarity = "3", environment = "forest, swamp")
        val b = Hazard("2", name = "a", rarity = "1", environment = "underground")
        val c = Hazard("3", name = "c", rarity = "2", environment = "swamp")
        val all = listOf(a, b, c)
        // Filtering matches any listed environment, so "forest, swamp" counts as swamp.
        assertEquals(listOf(a, c), filterHazards("swamp", all))
        // CR orders by rarity 1, 2, 3 and NAME by name a, b, c, each giving a different order of
        // the same hazards.
        assertEquals(listOf(b, c, a), orderHazardList(arrayListOf(a, b, c), MonsterField.CR))
        assertEquals(listOf(b, a, c), orderHazardList(arrayListOf(a, b, c), MonsterField.NAME))
        // Tiers 1 to 4 give DC 10, 12, 14 and 16.
        assertEquals(listOf("10", "12", "14", "16"), (1..4).map { evalDC(it.toString()) })
        assertNull(generateHazard(listOf()))
        val rolled = (1..300).map { generateHazard(all) }
        // Some of the 300 rolls pick no hazard at all.
        assertTrue(rolled.any { it == null })
        val got = rolled.filterNotNull()
        got.forEach { assertTrue(it.placement, it.placement.startsWith("Covers ")) }
        // With placement cleared, every listed hazard was picked at least once across the rolls.
        assertEquals(all, got.map { it.copy(placement = "") }.distinct().sortedBy { it.id })
        // each pick carries its own placement; the list's hazards stay as they were
        assertTrue(all.all { it.placement == "" } && got.map { it.placement }.distinct().size > 1)

        grantStorage()
        // The third write has id "1" again, so it replaces "b" in place, and the stored names
        // become ["b2", "a"].
        listOf(a, b, a.copy(name = "b2")).forEach { AsyncWriteMyHazards(it).execute(app) }
        idleUntil { stored().map { it.name } == listOf("b2", "a") }
        // Deleting an id that is not stored changes nothing; deleting "1" leaves only "2".
        AsyncDeleteHazard(Hazard("9")).execute(app)
        AsyncDeleteHazard(Hazard("1")).execute(app)
        idleUntil { stored().map { it.id } == listOf("2") }
    }
}
