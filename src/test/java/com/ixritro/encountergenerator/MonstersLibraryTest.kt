/*
 * Shared helpers for the Robolectric tests in this package, plus one long scenario through
 * MonstersLibrary. waitFor advances the main looper 50 ms at a time until a condition holds;
 * writeMyMonsters rebuilds the BlackRed directory with Gson; find and row/rows read views and bind
 * adapter rows outside any layout; cat is a saved monster with id "77"; openLibrary reaches the
 * library from MainActivity's drawer. The scenario goes from an empty My monsters tab to one
 * monster, then through search, type filter, CR sort, opening a sheet and the help screen, each
 * step waiting on adapter counts.
 */
package com.ixritro.encountergenerator

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.support.design.widget.NavigationView
import android.support.v7.widget.ActionMenuView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.gson.Gson
import com.ixritro.encountergenerator.data.*
import com.ixritro.encountergenerator.monstersLibrary.*
import com.ixritro.encountergenerator.newMonster.NewMonsterActivity
import com.ixritro.slang.extensions.defaultPrefs
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Runs the main looper, frames and delayed posts included, until the condition holds. */
fun waitFor(condition: () -> Boolean) = idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

/** A clean BlackRed/ holding the given monsters as myMonsters.json (none: no file). */
fun writeMyMonsters(vararg monsters: Monster) = File(Environment.getExternalStorageDirectory(), "BlackRed").run {
    // Deleting the directory first keeps files from an earlier test from leaking into this one.
    deleteRecursively(); mkdirs()
    // With no monsters the file is left out entirely, rather than written as an empty array.
    if (monsters.isNotEmpty()) File(this, "myMonsters.json").writeText(Gson().toJson(monsters))
}

/**
 * Searches depth-first and returns the first match in child order; mapNotNull still visits every
 * child before firstOrNull picks one.
 */
fun <T : View> View.find(cls: Class<T>): T? = if (cls.isInstance(this)) cls.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).mapNotNull { g.getChildAt(it).find(cls) }.firstOrNull() }

/** Binds row [i] of the list through its adapter. */
fun RecyclerView.row(i: Int): View = adapter!!.createViewHolder(this, 0).also { adapter!!.bindViewHolder(it, i) }.itemView

/** The rows the list shows: "name init CR". */
fun RecyclerView.rows() = (0 until adapter!!.itemCount).map { i ->
    row(i).let { r -> listOf(R.id.tv_monster_name, R.id.tv_monster_initbonus, R.id.tv_monster_challenge).joinToString(" ") { r.findViewById<TextView>(it).text } }
}

/**
 * The id "77" is what MonsterSheetTest uses to tell this monster apart from its duplicate.
 */
val cat = Monster("77", "Cave Cat", "1/4", "14", AC("12", ""), HP("5", "(2d4)"), "Small beast, unaligned")

/** Drawer -> Monster library, as the user opens it. */
fun openLibrary(): MonstersLibrary {
    // Built with buildActivity's default intent, then left at the drawer selection.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_monster_library))
    // The library is started with exactly the intent MainActivity produced for the drawer item.
    return Robolectric.buildActivity(MonstersLibrary::class.java, shadowOf(main).nextStartedActivity).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class MonstersLibraryTest {

    // both tabs (My monsters empty, then created), tutorial, search, type filter, sort, sheet, help
    @Test
    fun libraryTabsSearchFilterSortAndHelp() {
        writeMyMonsters()
        val library = openLibrary()
        val base = library.findViewById<RecyclerView>(R.id.rv_monsters_library)
        val mine = library.findViewById<RecyclerView>(R.id.rv_monsters_library_withempty)
        val bar = { library.window.decorView.find(ActionMenuView::class.java)?.menu }
        // The search item lives in an ActionMenuView found through the decor view, so it is waited
        // for along with both adapters.
        waitFor { base.adapter != null && mine.adapter != null && bar()?.findItem(R.id.action_search) != null }
        // The bundled tab lists 61 monsters.
        assertEquals(61, base.adapter!!.itemCount)
        // Each row reads "name init CR", so a plain string sort of the rows matches name order.
        assertEquals(base.rows().sorted(), base.rows()) // bundled tab in name order, as its checked sort says
        assertEquals(View.VISIBLE, library.findViewById<View>(R.id.empty_library_message).visibility)

        // The create screen is only captured, not run; the file is written directly and a canceled
        // result is delivered.
        library.findViewById<View>(R.id.btn_library_create).performClick()
        val create = shadowOf(library).nextStartedActivityForResult
        assertEquals(NewMonsterActivity::class.java.name, create.intent.component!!.className)
        writeMyMonsters(cat)
        shadowOf(library).receiveResult(create.intent, Activity.RESULT_CANCELED, null)
        // Even after a canceled result the My monsters tab reloads from the file and shows cat.
        waitFor { mine.adapter!!.itemCount == 1 }
        assertEquals(listOf("Cave Cat 2 1/4"), mine.rows())
        assertEquals(View.GONE, library.findViewById<View>(R.id.empty_library_message).visibility)

        waitFor { library.window.decorView.find(TapTargetView::class.java) != null }
        // The tutorial flag is cleared once the TapTargetView has been shown.
        assertFalse(library.defaultPrefs().getBoolean(library.getString(R.string.key_tutorial_library), true))

        val search = bar()!!.findItem(R.id.action_search).actionView as SearchView
        // "dragon" leaves 6 bundled monsters and hides cat, whose name does not contain it.
        search.setQuery("dragon", false)
        waitFor { base.adapter!!.itemCount == 6 && mine.adapter!!.itemCount == 0 }
        search.setQuery("", false)

        // The FAB opens the filter controls; spinner position 2 keeps beasts: 9 bundled plus cat,
        // a "Small beast".
        library.findViewById<View>(R.id.fab_monster_library).performClick()
        library.findViewById<Spinner>(R.id.sortby_type).setSelection(2) // Beast
        waitFor { base.adapter!!.itemCount == 9 && mine.adapter!!.itemCount == 1 }
        // The section letter comes from the first name in the filtered list.
        assertEquals("B", (base.adapter as MonstersAdapter).getSectionText(0))
        library.findViewById<RadioGroup>(R.id.sortby_rg).check(R.id.sortby_challenge)
        assertEquals(listOf("1/8", "1/8", "1/8", "1/4", "1/2", "1", "1", "1", "2"), base.rows().map { it.substringAfterLast(' ') })

        base.row(3).performClick()
        assertEquals("Wolf", (shadowOf(library).nextStartedActivity.getSerializableExtra("monster data") as Monster).name)

        // The share item's action view opens LibraryHelp rather than a share sheet.
        bar()!!.findItem(R.id.action_library_share).actionView.performClick()
        val help = Robolectric.buildActivity(LibraryHelp::class.java, shadowOf(library).nextStartedActivity).setup().get()
        help.findViewById<View>(R.id.library_help_importexport_community).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(help).nextStartedActivity.action)
        help.findViewById<View>(R.id.library_help_back).performClick()
        assertTrue(help.isFinishing)
    }
}
