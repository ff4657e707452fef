/*
 * Drives MainActivity and two screens it leads to under Robolectric: the first screen with its
 * seed scene, the drawer's tracker item, the toast shown for a VIEW intent, the About screen, and
 * CalendarEventDetailActivity given an encounter. Each test builds its activity with
 * Robolectric.buildActivity(...).setup(), which runs the lifecycle up to a resumed, visible
 * activity, and then either reads views or takes the next intent the activity started from its
 * shadow. installTracker makes another app resolvable through the shadow package manager, so it
 * has to run before the activity is built, as trackerPresentLeavesDrawerItemUnmarked does.
 */
package com.ixritro.encountergenerator

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.ixritro.encountergenerator.data.Creature
import com.ixritro.encountergenerator.data.Encounter
import com.ixritro.encountergenerator.travelCalendar.CalendarEventDetailActivity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Defaults to an ACTION_MAIN intent, so a test passes one only when the launch intent itself
     * is under test.
     */
    private fun open(intent: Intent = Intent(Intent.ACTION_MAIN)) =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    // toolbar, drawer (tracker item marked when the tracker is absent), seed scene
    @Test
    fun opensWithSeedSceneAndDrawer() {
        val activity = open()
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar_base))
        assertEquals(activity.getString(R.string.four), activity.findViewById<TextView>(R.id.tv_hero_number).text.toString())
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_hero_avglevel).text.toString())
        assertEquals(activity.getString(R.string.forest), activity.findViewById<TextView>(R.id.tv_environment).text.toString())
        // The item is taken by position, and the next line checks its id, so a reordered menu
        // fails there instead of silently testing another item.
        val tracker = activity.findViewById<NavigationView>(R.id.nav_view).menu.getItem(4)
        assertEquals(R.id.nav_init_tracker, tracker.itemId)
        assertNotNull(tracker.actionView)
    }

    @Test
    fun trackerPresentLeavesDrawerItemUnmarked() {
        installTracker()
        assertNull(open().findViewById<NavigationView>(R.id.nav_view).menu.getItem(4).actionView)
    }

    @Test
    fun viewIntentWithDataShowsImportToast() {
        // Only the toast text is asserted; the URI only has to be present as the intent's data.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/monsters.json")))
        assertEquals("Importing files...", ShadowToast.getTextOfLatestToast())
    }

    // drawer -> About, which opens and goes back
    @Test
    fun drawerAboutOpensAboutScreen() {
        val activity = open()
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_about))
        // The captured intent is handed unchanged to the second buildActivity, so AboutActivity
        // receives exactly what MainActivity sent.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, started.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, started).setup().get()
        about.onSupportNavigateUp()
        assert(about.isFinishing)
    }

    // the older twin of EncounterActivity: opens with a Serializable encounter and lists its creatures
    @Test
    fun calendarEventDetailShowsEncounter() {
        val goblin = Creature("1/4", "1").apply { name = "Goblin"; numberOfCreatures = 2 }
        val encounter = Encounter(null, arrayListOf(goblin), "easy", 100, 150, environment = "forest")
        // The extra key must match the key CalendarEventDetailActivity reads, or the screen opens
        // with no encounter.
        val intent = Intent().putExtra("Generated encounter data", encounter)
        val activity = Robolectric.buildActivity(CalendarEventDetailActivity::class.java, intent).setup().get()
        // Waits until the adapter has bound the single creature, because the list fills after
        // setup returns.
        idleUntil { activity.findViewById<RecyclerView>(R.id.rv_creatures_list)?.adapter?.itemCount == 1 }
        assertEquals("easy", activity.findViewById<TextView>(R.id.tv_difficulty).text.toString())
    }
}

/** Stands in the initiative tracker app through the package manager. */
fun installTracker() {
    // The package and class name of the initiative tracker's entry activity, as the drawer looks
    // it up.
    val component = ComponentName("com.ixritro.ddinitiative", "com.ixritro.ddinitiative.MainActivity")
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    // Registers the activity's info and then an empty intent filter for it, so the package manager
    // treats the component as present.
    packageManager.addOrUpdateActivity(ActivityInfo().apply { packageName = component.packageName; name = component.className })
    packageManager.addIntentFilterForActivity(component, android.content.IntentFilter())
}
