/*
 * Runs a two-scene travel planner. The seed scene edits a list of TravelScene seeds, and the
 * calendar scene shows the TravelDay list that CalendarViewModel builds from them. onCreate builds
 * both scenes in one holder and restores any autosaved adventure before picking a scene.
 * changeScene always goes through setupScenes, which records currentScene and wires that scene's
 * views. An options-menu lock item, persisted as the "adventure is editable" preference, gates
 * seed editing and the calendar button's action; its title string is the single source of that
 * state.
 */
package com.ixritro.encountergenerator.travelCalendar

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.transition.Scene
import android.support.transition.TransitionManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.gson.Gson
import com.ixritro.encountergenerator.CODE_REQUEST_WRITE_STORAGE
import com.ixritro.encountergenerator.CODE_TRAVEL_DAY
import com.ixritro.encountergenerator.DayDetailActivity
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Adventure
import com.ixritro.encountergenerator.data.Encounter
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.data.TravelDay
import com.ixritro.encountergenerator.data.TravelScene
import com.ixritro.encountergenerator.utils.AsyncLoadJson
import com.ixritro.encountergenerator.utils.LibrariesLoadedListener
import com.ixritro.encountergenerator.utils.adventureExists
import com.ixritro.encountergenerator.utils.loadAdventure
import com.ixritro.encountergenerator.utils.loadLibraries
import com.ixritro.slang.extensions.checkPermissions
import com.ixritro.slang.extensions.gone
import com.ixritro.slang.extensions.hasPermissions
import com.ixritro.slang.extensions.snack
import com.ixritro.slang.extensions.string
import com.ixritro.slang.extensions.toJson
import com.ixritro.slang.extensions.visible

class TravelCalendarActivity : AppCompatActivity() {

    /**
     * Assigned only in onCreateOptionsMenu, so every caller of getLockMenuItem depends on the menu
     * having been created first.
     */
    private lateinit var savedMenu: Menu
    /**
     * Set only by setupScenes, so it is uninitialised until the first changeScene call;
     * switchLockItem checks this before touching scene views.
     */
    private lateinit var currentScene: Scene
    /**
     * Both scenes inflate into the same travel_calendar_scene_holder frame, so only one is
     * attached at a time.
     */
    private lateinit var scn_seed: Scene
    private lateinit var scn_calendar: Scene
    /**
     * Holds the travel days, seeds and pending seed additions shared by both scenes and by the
     * autosave and restore paths.
     */
    val model: CalendarViewModel by lazy { CalendarViewModel() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_travel_calendar)

        // getSceneForLayout returns scenes whose sceneRoot is the holder; scenes swap content
        // inside that frame rather than replacing the activity layout.
        scn_seed = Scene.getSceneForLayout(findViewById<FrameLayout>(R.id.travel_calendar_scene_holder), R.layout.content_travel_seed, this)
        scn_calendar = Scene.getSceneForLayout(findViewById<FrameLayout>(R.id.travel_calendar_scene_holder), R.layout.content_travel_calendar, this)

        // Animates the next layout change under the root, which here is the first changeScene from
        // populateByAutosave.
        TransitionManager.beginDelayedTransition(findViewById<FrameLayout>(R.id.travel_calendar_root))

        // The listener ignores its callback, so nothing here waits on or reacts to the load
        // finishing.
        loadLibraries(this, model.allMonsters, object : LibrariesLoadedListener {
            override fun onLibrariesLoaded(monsterList: ArrayList<Monster>) {
                /* no-op */
            }

        })

        populateByAutosave()
    }


    /**
     * Picks the starting scene. With a saved adventure and storage permission, it loads
     * asynchronously and chooses the scene from the result. Otherwise it empties the seeds and
     * shows the seed scene.
     */
    private fun populateByAutosave() {
        // CODE_REQUEST_WRITE_STORAGE is the request code matched in onRequestPermissionsResult. If
        // the permission arrives later, loading is retried from there.
        if (adventureExists() && checkPermissions(CODE_REQUEST_WRITE_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The progress message and bar stay visible until the async callback hides them,
            // whatever the JSON turns out to be.
            findViewById<TextView>(R.id.travel_progress_message).visible()
            findViewById<ProgressBar>(R.id.travel_progressbar).visible()
            AsyncLoadJson(this, ::loadAdventure) { json ->
                findViewById<TextView>(R.id.travel_progress_message).gone()
                findViewById<ProgressBar>(R.id.travel_progressbar).gone()
                // A blank result, such as an unreadable save, falls back to the seed scene and
                // leaves the model lists untouched.
                if (json.isNotBlank()) {
                    val adventure = Gson().fromJson(json, Adventure::class.java)
                    model.apply {
                        travel.apply {
                            // Clearing before addAll replaces the lists rather than appending to
                            // them, so a retry after a late permission grant does not duplicate
                            // days or seeds.
                            clear()
                            addAll(adventure.travel)
                        }
                        travelSeed.apply {
                            clear()
                            addAll(adventure.travelSeed)
                        }
                    }

                    changeScene(scn_calendar)
                } else changeScene(scn_seed)
            }
        } else {
            // When no save can be read, any seeds still in the model are discarded so the seed
            // scene starts empty.
            init(model.travelSeed)
            changeScene(scn_seed)
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The permission is checked again instead of trusting grantResults; a denial leaves the
        // current scene as it is.
        if (requestCode == CODE_REQUEST_WRITE_STORAGE && hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            populateByAutosave()
    }


    // region CALENDAR SCENE
    private fun setupCalendarScene() {
        // Views are looked up under the current scene's root because the holder's content is
        // replaced on every scene change.
        currentScene.sceneRoot.apply {
            findViewById<Button>(R.id.travel_btn_calendar).also {
                // The label follows the lock title: "lock" shows generate, otherwise save. A calendar
                // restored before the menu exists gets its label from switchLockItem.
                if (::savedMenu.isInitialized) it.text = string(if (getLockMenuItem().title == string(R.string.lock)) R.string.generate else R.string.save_exclam)
                it.setOnClickListener {
                    // The lock title is read at click time, so toggling the lock later changes
                    // what the same button does without rewiring it.
                    if (getLockMenuItem().title == string(R.string.lock)) {
                        // Scrolls to the top first because generateNewTravel rebuilds the list
                        // from day zero.
                        findViewById<RecyclerView>(R.id.travel_rv).scrollToPosition(0)
                        generateNewTravel()
                    } else
                        model.autosave(this@TravelCalendarActivity)
                }
            }

            findViewById<Button>(R.id.travel_btn_back).setOnClickListener {
                onBackPressed()
            }

            findViewById<RecyclerView>(R.id.travel_rv).apply {
                layoutManager = LinearLayoutManager(this@TravelCalendarActivity)
                // The adapter receives model.travel itself, so the in-place edits in
                // onActivityResult and populateTravelList show up after notifyDataSetChanged.
                adapter = TravelCalendarAdapter(model.travel, object : TravelCalendarAdapter.TravelCalendarListener {
                    override fun onEncounterClick(encounter: Encounter) {
                        startActivity(Intent(this@TravelCalendarActivity, EncounterActivity::class.java).apply {
                            putExtra("Generated encounter data", encounter.toJson())
                        })
                    }

                    override fun onDayClick(day: TravelDay) {
                        this@TravelCalendarActivity.startActivityForResult(Intent(this@TravelCalendarActivity, DayDetailActivity::class.java).apply {
                            putExtra("travel day", day.toJson())
                        }, CODE_TRAVEL_DAY)
                    }
                })
            }
        }
    }

    /**
     * Replaces the edited day in model.travel and then autosaves. The autosave also runs when the
     * result carries no day or the day number is not found.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // CODE_TRAVEL_DAY pairs this result with the DayDetailActivity launch. The "travel day" key
        // must match on both sides.
        if (requestCode == CODE_TRAVEL_DAY && resultCode == Activity.RESULT_OK ) {
            data?.getStringExtra("travel day")?.also { json ->
                (Gson().fromJson(json, TravelDay::class.java))?.also { editedDay ->
                    model.travel
                            .apply {
                                // Label rows share day numbers with real days, so labels are
                                // excluded. For example, with a label and a day both numbered 3,
                                // only the day is replaced.
                                indexOfFirst { it.dayNumber == editedDay.dayNumber && !it.isLabel }
                                .also { position ->
                                    if (position > -1) set(position, editedDay)
                                }

                            }
                    // getCalendarAdapter casts the calendar scene's adapter, which exists only
                    // once setupCalendarScene has run.
                    getCalendarAdapter().notifyDataSetChanged()
                }
            }

            model.autosave(this@TravelCalendarActivity)
        }
    }

    /**
     * Reads through scn_calendar rather than currentScene, so it still finds the adapter after
     * another scene was entered.
     */
    private fun getCalendarAdapter() =
            (scn_calendar.sceneRoot.findViewById<RecyclerView>(R.id.travel_rv).adapter as TravelCalendarAdapter)

    // endregion

    // region SEED SCENE
    private fun getSeedAdapter() =
            (scn_seed.sceneRoot.findViewById<RecyclerView>(R.id.travel_planner_seed_rv).adapter as TravelSeedAdapter)

    /**
     * Every scene switch goes through here so that currentScene and the view wiring match the
     * displayed layout.
     */
    private fun changeScene(scene: Scene) {
        TransitionManager.go(scene)
        setupScenes(scene)
    }
    //endregion


    private fun setupScenes(scene: Scene) {
        currentScene = scene

        when {
            currentScene == scn_calendar -> {
                // An empty travel list is built from the seeds. An existing list is kept, and its
                // encounters are reapplied through loadTravel.
                if (model.travel.isEmpty()) generateNewTravel() else loadTravel()
                setupCalendarScene()
            }

            currentScene == scn_seed -> setupSeed()

        }
    }


    // region SEEDS
    private fun setupSeed() {
        currentScene.sceneRoot.apply {
            findViewById<RecyclerView>(R.id.travel_planner_seed_rv).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = TravelSeedAdapter(model.travelSeed, object : TravelSeedListener {
                    override fun onSeedChanged(position: Int) {
                        // no-op
                    }

                    // Deletion runs only while the lock item's title is not the unlock string.
                    // Afterwards the adventure button is enabled only if some seed remains.
                    override fun onSeedDelete(position: Int) {
                        if (!getIsUnlocked()) {
                            model.removeSeed(this@TravelCalendarActivity, position)
                            adapter?.notifyDataSetChanged()
                            currentScene.sceneRoot.findViewById<Button>(R.id.travel_planner_seed_adventure_btn).isEnabled = model.travelSeed.isNotEmpty()
                        } else snack(string(R.string.unlock_to_remove))
                    }
                })
            }

            findViewById<Button>(R.id.travel_planner_seed_adventure_btn).setOnClickListener {
                addNewSeeds()
                changeScene(scn_calendar)
            }

            findViewById<FloatingActionButton>(R.id.travel_planner_fab).setOnClickListener {
                if (!getIsUnlocked()) {
                    // Uses the adapter's own dataSet to choose the template seed, so a new seed
                    // repeats the last one shown.
                    val dataSet = findViewById<RecyclerView>(R.id.travel_planner_seed_rv).adapter.let { (it as TravelSeedAdapter).dataSet }
                    currentScene.sceneRoot.findViewById<Button>(R.id.travel_planner_seed_adventure_btn).isEnabled = true
                    val seed =
                            when {
                                // The last seed's clone() is used, so the new row starts with the
                                // previous row's values; an empty list starts from a fresh
                                // TravelScene.
                                dataSet.isNotEmpty() -> dataSet.last().clone()
                                else -> TravelScene()
                            }

                    // Once a calendar exists, the seed is also queued in travelSeedAdditions.
                    // addNewSeeds then appends days for just these seeds instead of regenerating
                    // everything.
                    if (model.travel.isNotEmpty()) model.travelSeedAdditions.add(seed)

                    model.travelSeed.add(seed)
                    findViewById<RecyclerView>(R.id.travel_planner_seed_rv).adapter?.notifyDataSetChanged()
                } else Snackbar.make(this, string(R.string.unlock_to_add), Snackbar.LENGTH_SHORT).show()

            }

        }

    }
    // endregion

    fun generateNewTravel() {
        // The list is cleared synchronously, and addTravelDays refills it starting at 0 from all
        // seeds; its callback hands the encounter days to populateTravelList.
        model.travel.clear()
        model.addTravelDays(this, 0, model.travelSeed) { populateTravelList(it) }
    }

    private fun loadTravel() {
        // Passes only days that already carry an encounter, so populateTravelList reassigns those
        // encounters onto matching days before refreshing the list.
        populateTravelList(model.travel.filter { it.encounter != null })
    }

    private fun populateTravelList(encounterDays: List<TravelDay> = arrayListOf()) {
        // Saves before the encounters are copied onto the travel days below.
        model.autosave(this)

        encounterDays.forEach {
            // Each encounter goes onto the first non-label day with the same dayNumber. Days with
            // no match are skipped.
            model.travel.find { tDay -> tDay.dayNumber == it.dayNumber && !tDay.isLabel }?.encounter = it.encounter
        }

        // Looks the RecyclerView up through scn_calendar, so the refresh reaches the calendar list
        // even when called from the seed scene.
        scn_calendar.sceneRoot.findViewById<RecyclerView>(R.id.travel_rv).adapter?.notifyDataSetChanged()
    }


    //region MENU / NAV
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }


    /**
     * Back from the calendar returns to the seed scene, and only back from the seed scene leaves
     * the activity.
     */
    override fun onBackPressed() {
        if (currentScene == scn_seed)
            super.onBackPressed()
        else changeScene(scn_seed)
    }


    // ALL the menu stuff.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        savedMenu = menu

        menuInflater.inflate(R.menu.menu_adventure, menu)

        // With no argument the lock state is read from the preference, so the persisted state is
        // restored once the menu exists.
        switchLockItem()

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.lock -> {
                // Pressing the item while its title is the lock string stores true and shows the
                // unlock title; pressing it again stores false.
                val newState: Boolean = item.title == string(R.string.lock)

                switchLockItem(newState)

                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("adventure is editable", newState).apply()
            }

            // On confirmation this wipes days and seeds, autosaves the empty adventure and resets
            // the lock to false. If the seed scene is already showing, only its adapter is
            // refreshed.
            R.id.action_new_adventure -> AlertDialog.Builder(this)
                    .setTitle(getString(R.string.a_new_beginning))
                    .setMessage(getString(R.string.new_adventure_alert))
                    .setNeutralButton(string(R.string.action_nope)) { _, _ -> }
                    .setPositiveButton(getString(R.string.ok)) { _, _ ->
                        model.travel.clear()
                        init(model.travelSeed)

                        model.autosave(this)

                        if (currentScene != scn_seed)
                            changeScene(scn_seed)
                        else getSeedAdapter().notifyDataSetChanged()


                        switchLockItem(false)
                        PreferenceManager.getDefaultSharedPreferences(this)
                                .edit().putBoolean("adventure is editable", false).apply()
                    }.show()

            R.id.beta -> AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_puzzled)
                    .setTitle(getString(R.string.title_bugged))
                    .setMessage(getString(R.string.bugged))
                    .setPositiveButton(getString(R.string.oook), null)
                    .show()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * True exactly when the lock state last applied was true, since switchLockItem sets the unlock
     * title only in that case.
     */
    fun getIsUnlocked() = getLockMenuItem().title == string(R.string.unlock)

    /**
     * Takes the item at position 1 of the inflated menu_adventure, so it relies on the order of
     * items in that menu resource.
     */
    fun getLockMenuItem() = savedMenu.getItem(1)

    private fun switchLockItem(state: Boolean? = null) {
        // The preference defaults to false. On a first run the item therefore shows the lock-open
        // icon and lock title, and the calendar button reads generate.
        val canEdit = state ?: PreferenceManager.getDefaultSharedPreferences(this).getBoolean("adventure is editable", false)

        if (canEdit) {
            getLockMenuItem().setIcon(R.drawable.baseline_lock_white_48)
            getLockMenuItem().setTitle(R.string.unlock)

            if (::currentScene.isInitialized)
                // The safe call covers the seed scene, which has no calendar button, so the
                // relabel happens only while the calendar is displayed.
                currentScene.sceneRoot.findViewById<Button>(R.id.travel_btn_calendar)?.apply { text = string(R.string.save_exclam) }

        } else {
            getLockMenuItem().setIcon(R.drawable.baseline_lock_open_white_48)
            getLockMenuItem().setTitle(R.string.lock)

            if (::currentScene.isInitialized)
                currentScene.sceneRoot.findViewById<Button>(R.id.travel_btn_calendar)?.apply { text = string(R.string.generate) }
        }
    }


    // endregion

    private fun init(travelSeed: MutableList<TravelScene>) {
        travelSeed.clear()
    }

    /**
     * Runs before switching to the calendar. It extends the days only with seeds queued since the
     * calendar was built, then empties the queue so a second press adds nothing.
     */
    private fun addNewSeeds() {
        if (model.travelSeedAdditions.isEmpty()) return

        // The new days follow on from the last entry's dayNumber. For example, a list ending at
        // day 5 passes 5 where generateNewTravel passes 0, and an empty list passes 0.
        val nextDay = if (model.travel.isNotEmpty()) model.travel.last().dayNumber else 0

        model.addTravelDays(this, nextDay, model.travelSeedAdditions) { populateTravelList(it) }

        model.travelSeedAdditions.clear()
    }
}
