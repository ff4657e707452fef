/*
 * Drives TravelCalendarActivity and the screens it opens under Robolectric, through taps, picker
 * dialogs and direct model calls. Before each test the storage permission is granted and the
 * autosave file is deleted, so no earlier adventure is restored. open waits until the model is
 * ready, and calendar builds an adventure through the seed screen and then blocks until the
 * autosave file parses. The tests then compare the model's travel list, the rendered rows, the
 * started intents and the file read back with Gson.
 */
package com.ixritro.encountergenerator

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import biz.kasual.materialnumberpicker.MaterialNumberPicker
import com.google.gson.Gson
import com.ixritro.encountergenerator.data.Adventure
import com.ixritro.encountergenerator.data.TravelDay
import com.ixritro.encountergenerator.data.TravelScene
import com.ixritro.encountergenerator.travelCalendar.EncounterActivity
import com.ixritro.encountergenerator.travelCalendar.TravelCalendarActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TravelCalendarTest {
    /**
     * The autosave file. Tests delete it, overwrite it or parse it to control and check what an
     * opened calendar restores.
     */
    private val save = File(Environment.getExternalStorageDirectory(), "BlackRed/adventureAutosave.json")

    @Before
    fun clean() {
        grantStorage()
        save.delete()
    }

    /**
     * Builds and sets up the activity with the given intent. It then runs the main looper until
     * monsters have loaded and getLockMenuItem stops throwing; runCatching turns that throw into
     * "not yet".
     */
    private fun open(intent: Intent = Intent()) =
            Robolectric.buildActivity(TravelCalendarActivity::class.java, intent).setup().get().also { cal ->
                idleUntil { cal.model.allMonsters.isNotEmpty() && runCatching { cal.getLockMenuItem() }.isSuccess }
            }

    /** Row [position] of the list [rvId], laid out first. */
    private fun Activity.row(position: Int, rvId: Int = R.id.travel_rv): View {
        val rv = findViewById<RecyclerView>(rvId)
        // The list is measured and laid out by hand at 1080 by 20000 px so that rows far down have
        // view holders. A position outside the laid-out height would have no holder, and the !!
        // would throw.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps a seed row's field and picks entry [index] in the picker dialog. */
    private fun pick(cal: Activity, seed: Int, field: Int, index: Int) {
        cal.row(seed, R.id.travel_planner_seed_rv).findViewById<View>(field).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The picker value is set to index + 1, so index 0 selects the first entry.
        dialog.window!!.decorView.find(MaterialNumberPicker::class.java)!!.value = index + 1
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the dialog to close, so the next getLatestDialog call finds the following
        // picker and not this one.
        idleUntil { !dialog.isShowing }
    }

    /** Seeds (FAB, then pickers: environment index to days index) -> Adventure; waits for the autosave. */
    private fun calendar(vararg scenes: Pair<Int, Int>, cal: TravelCalendarActivity = open()): TravelCalendarActivity {
        // Scene i fills seed row i. For example, calendar(1 to 3, 0 to 1) yields mountain for 4
        // days and then forest for 2, as the first test expects.
        scenes.forEachIndexed { i, (env, days) ->
            cal.findViewById<View>(R.id.travel_planner_fab).performClick()
            pick(cal, i, R.id.row_travel_seed_environment, env)
            pick(cal, i, R.id.row_travel_seed_days, days)
        }
        cal.findViewById<View>(R.id.travel_planner_seed_adventure_btn).performClick()
        // Blocking here lets callers read the model and the file without racing the background
        // write.
        saved()
        return cal
    }

    /** The autosave once it is whole: the file shows up before its text is written. */
    private fun saved(): Adventure {
        var adventure: Adventure? = null
        // readText throws while the file is missing, and Gson returns null for empty text or
        // throws on partial text. runCatching with getOrNull turns each of these into null, so
        // polling continues until a whole Adventure parses.
        idleUntil { adventure = runCatching { Gson().fromJson(save.readText(), Adventure::class.java) }.getOrNull(); adventure != null }
        return adventure!!
    }

    /**
     * Labels print as "L:" plus their environment and days print as their day number, e.g.
     * L:forest, 5, 6.
     */
    private fun rows(cal: TravelCalendarActivity) = cal.model.travel.map { if (it.isLabel) "L:${it.environment}" else "${it.dayNumber}" }

    // main seed scene's travel button -> seeds -> calendar, autosaved and restored on reopening
    @Test
    fun travelButtonSeedsCalendarAndRestore() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_switch_mode).performClick()
        // peek waits without consuming the intent; the next line takes it. It is reused below so
        // both openings get the same extras.
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val started = shadowOf(main).nextStartedActivity
        assertEquals(TravelCalendarActivity::class.java.name, started.component!!.className)

        val cal = open(started)
        // With no save, the seed list shows its empty-state row at position 0.
        assertEquals(View.VISIBLE, cal.row(0, R.id.travel_planner_seed_rv).findViewById<View>(R.id.row_empty_text).visibility)
        calendar(1 to 3, 0 to 1, cal = cal)
        // One label per scene, with days numbered straight across scenes, so forest's first day is
        // 5 and sits at row 6 behind its label at row 5.
        val expected = listOf("L:mountain", "1", "2", "3", "4", "L:forest", "5", "6")
        assertEquals(expected, rows(cal))
        // The model holds "forest", while the label row shows it capitalised.
        assertEquals("Forest", cal.row(5).text(R.id.travel_label_text))
        val day6 = cal.row(7)
        // A day row can be bound as either a peace day or an encounter day depending on the roll,
        // so the elvis reads whichever text view exists.
        assertEquals("${cal.getString(R.string.day)} 6", (day6.findViewById<TextView>(R.id.travel_peace_daytext) ?: day6.findViewById(R.id.travel_encounter_daytext)).text.toString())
        assertEquals(cal.getString(R.string.generate), cal.findViewById<TextView>(R.id.travel_btn_calendar).text.toString())

        // The second activity must restore from the file. Matching the randomly rolled
        // difficulties shows the encounters were loaded, not rolled again.
        val again = open(started)
        idleUntil { again.findViewById<View>(R.id.travel_rv) != null }
        assertEquals(expected, rows(again))
        assertEquals(cal.model.travel.map { it.encounter?.difficulty }, again.model.travel.map { it.encounter?.difficulty })
    }

    // tap a day -> DayDetailActivity; add an encounter, retitle; Back -> the calendar updates and autosaves
    @Test
    fun dayDetailEditedAndReturned() {
        val cal = calendar(0 to 0)
        cal.row(1).performClick()
        val request = shadowOf(cal).nextStartedActivityForResult
        assertEquals(5761, request.requestCode)
        val day = Robolectric.buildActivity(DayDetailActivity::class.java, request.intent).setup().get()
        assertEquals("${day.getString(R.string.day)} 1", day.title.toString())
        val add = day.findViewById<TextView>(R.id.btn_daydetail_add_encounter)
        idleUntil { add.isEnabled }
        // Day 1 may already have a rolled encounter. The add button then removes it, which is why
        // the title reads no_encounter before the real add.
        if (day.travelDay.encounter != null) add.performClick() // removes the rolled one
        assertEquals(day.getString(R.string.no_encounter), day.window.decorView.text(R.id.daydetail_encounter_titletext))
        add.performClick()
        idleUntil { day.travelDay.encounter != null }
        // The title shows the new encounter's difficulty capitalised.
        assertEquals(day.travelDay.encounter!!.difficulty!!.capitalize(), day.window.decorView.text(R.id.daydetail_encounter_titletext))
        day.findViewById<TextView>(R.id.daydetail_title_tiet).text = "Ambush at the ford"
        // Back sets the result that the calendar receives below.
        day.onBackPressed()

        // Deleting the file first makes saved() wait for the save triggered by this result, not
        // return the earlier one.
        save.delete()
        // The day screen's result code and intent are passed to the calendar explicitly. The
        // calendar then updates row 1 and autosaves.
        shadowOf(cal).receiveResult(request.intent, shadowOf(day).resultCode, shadowOf(day).resultIntent)
        assertEquals("Ambush at the ford", cal.row(1).text(R.id.travel_encounter_summary))
        // The saved list has no labels, so day 1 is index 0 there but row 1 on screen.
        val saved = saved().travel[0]
        assertEquals("Ambush at the ford", saved.title)
        assertEquals(day.travelDay.encounter!!.difficulty, saved.encounter!!.difficulty)
    }

    // tap an encounter day's image -> EncounterActivity, generate/back hidden, run starts the tracker
    @Test
    fun calendarEncounterOpensAndRuns() {
        installTracker()
        // Days index 29 gives one scene of 30 days, so some day carries an encounter.
        val cal = calendar(0 to 29) // 30 days: some have encounters
        val position = cal.model.travel.indexOfFirst { it.encounter != null && !it.isLabel }
        cal.row(position).findViewById<View>(R.id.travel_encounter_image).performClick()
        val enc = Robolectric.buildActivity(EncounterActivity::class.java, shadowOf(cal).nextStartedActivity).setup().get()
        assertEquals(cal.model.travel[position].encounter!!.difficulty, enc.window.decorView.text(R.id.tv_difficulty))
        // Opened from the calendar, the generate and back buttons are hidden.
        assertEquals(View.GONE, enc.findViewById<View>(R.id.btn_scngenerated_generate).visibility)
        assertEquals(View.GONE, enc.findViewById<View>(R.id.btn_scngenerated_back).visibility)
        // Monsters must be loaded before run is tapped.
        idleUntil { enc.allMonsters.isNotEmpty() }
        enc.findViewById<View>(R.id.btn_scngenerated_run_encounter).performClick()
        assertEquals(PKG_INIT_TRACKER, shadowOf(enc).nextStartedActivity.component!!.packageName)
    }

    // addTravelDays numbers days after startDayIndex, scene by scene; the listener gets the encounter days
    @Test
    fun addTravelDaysNumbering() {
        val cal = open()
        val model = cal.model
        var done: List<TravelDay>? = null
        // Forest runs 2 days with 3 heroes at level 5, then desert runs 1 day. The expected
        // strings show desert's heroes fields as 4 and 1.
        model.addTravelDays(cal, 0, listOf(TravelScene("forest", 2, 3, 5), TravelScene("desert", 1))) { done = it }
        idleUntil { done != null }
        // Each string joins dayNumber, environment, heroesNumber and heroesLevel, e.g. 1forest35.
        assertEquals(listOf("1forest35", "2forest35", "3desert41"), model.travel.map { "${it.dayNumber}${it.environment}${it.heroesNumber}${it.heroesLevel}" })
        // The listener gets only days that have an encounter, and each is an element of travel.
        assertTrue(done!!.all { it.encounter != null && it in model.travel })
        // later calls roll only their own days: earlier encounters stay and are not reported again
        listOf(3 to 2, 5 to 4).forEach { (start, days) ->
            val kept = model.travel.map { it.encounter }
            // Reset so the wait below sees only this call's listener.
            done = null
            // Start 3 adds two arctic days, numbered 4 and 5. Start 5 then adds four days,
            // numbered 6 to 9.
            model.addTravelDays(cal, start, listOf(TravelScene("arctic", days))) { done = it }
            idleUntil { done != null }
            // The === check requires earlier days to keep the very same encounter objects, and
            // every reported day lies after start.
            assertTrue(kept.indices.all { model.travel[it].encounter === kept[it] } && done!!.all { it.dayNumber > start })
        }
        // 3 + 2 + 4 days, numbered 1 to 9 without gaps.
        assertEquals((1..9).toList(), model.travel.map { it.dayNumber })
    }

    // labels go in front of the first day and of each environment change; removing a scene renumbers the rest
    @Test
    fun addLabelsAndRemoveSeed() {
        val cal = open()
        val model = cal.model
        // Six plain days with titles t1 to t6 and no labels yet.
        listOf("forest", "forest", "swamp", "swamp", "swamp", "desert").forEachIndexed { i, env -> model.travel.add(TravelDay(i + 1, environment = env, title = "t${i + 1}")) }
        model.addLabels()
        model.addLabels() // relabelling replaces, never doubles
        // A label comes before day 1 and before each day whose environment differs from the day
        // before it.
        assertEquals(listOf("L:forest", "1", "2", "L:swamp", "3", "4", "5", "L:desert", "6"), rows(cal))

        // Seeds that match the days: forest 2, swamp 3, desert 1.
        model.travelSeed.addAll(listOf(TravelScene("forest", 2), TravelScene("swamp", 3), TravelScene("desert", 1)))
        // Removing seed 1 drops swamp's days 3 to 5. The desert day becomes day 3 but keeps its
        // title t6, and the labels are rebuilt.
        model.removeSeed(cal, 1)
        assertEquals(listOf("forest", "desert"), model.travelSeed.map { it.environment })
        assertEquals(listOf("L:forest", "1", "2", "L:desert", "3"), rows(cal))
        assertEquals(listOf("t1", "t2", "t6"), model.travel.filter { !it.isLabel }.map { it.title })
        // Waiting for the file keeps the test from ending while the autosave is still writing.
        idleUntil { save.exists() } // the autosave's completion listener gets null
    }

    // the autosave leaves labels out of the file and keeps them on screen; a blank save opens the seeds
    @Test
    fun autosaveRoundTrip() {
        // calendar(0 to 1, 3 to 0) gives forest for 2 days and desert for 1, as the seed check
        // below shows.
        val cal = calendar(0 to 1, 3 to 0)
        val adventure = saved()
        // the wiki image look-ups of the rows may land after the save: compare apart from them
        assertEquals(cal.model.travel.filter { !it.isLabel }.toJson().noImages(), adventure.travel.toJson().noImages())
        // The seeds are saved too, as environment and number of days.
        assertEquals(listOf("forest" to 2, "desert" to 1), adventure.travelSeed.map { it.environment to it.daysOfTravel })
        assertEquals(listOf("L:forest", "1", "2", "L:desert", "3"), rows(cal))
        // The autosave also shows a snackbar with the adventure_autosave text.
        idleUntil { cal.findViewById<TextView>(R.id.snackbar_text)?.text?.toString() == cal.getString(R.string.adventure_autosave) }

        // Blank text parses to no adventure, so the activity opens on the seed list with an empty
        // travel list.
        save.writeText("  ")
        val blank = open()
        idleUntil { blank.findViewById<View>(R.id.travel_planner_seed_rv) != null }
        assertTrue(blank.model.travel.isEmpty())
    }

    private fun Any.toJson() = Gson().toJson(this)
    /**
     * Strips each "imageUrl":"..." pair. Both sides are stripped alike, so they compare equal
     * apart from images.
     */
    private fun String.noImages() = replace(Regex("\"imageUrl\":\"[^\"]*\""), "")
}
