/*
 * Hosts the main screen, an activity with a side drawer that swaps two transition scenes inside
 * scene_root. The seed scene is where party size, average level and environment are picked, and
 * the generated scene shows an encounter. Generation starts from the seed views in
 * generateEncounterSeed, which loads the monster libraries, builds and stores an
 * EncounterCreationDataMonster and runs AsyncGenerateEncounter. The result is stored in
 * currentEncounter before any caller's listener fires. Both scenes read the shared fields
 * encounterCreationDataMonsters and currentEncounter, so the generated scene needs one finished
 * generation first.
 */
package com.ixritro.encountergenerator

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.transition.Scene
import android.support.transition.TransitionManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import biz.kasual.materialnumberpicker.MaterialNumberPicker

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.ixritro.encountergenerator.data.Encounter
import com.ixritro.encountergenerator.data.EncounterCreationDataMonster
import com.ixritro.encountergenerator.data.Hazard
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.hazards.HazardsLibrary
import com.ixritro.encountergenerator.monstersLibrary.MonstersLibrary
import com.ixritro.encountergenerator.newMonster.NewMonsterActivity
import com.ixritro.encountergenerator.travelCalendar.TravelCalendarActivity
import com.ixritro.encountergenerator.treasure.TreasureGeneratorActivity
import com.ixritro.encountergenerator.utils.AsyncGenerateEncounter
import com.ixritro.encountergenerator.utils.EncounterDifficulty
import com.ixritro.encountergenerator.utils.EncounterGeneratedListener
import com.ixritro.encountergenerator.utils.GeneratorUtils
import com.ixritro.encountergenerator.utils.LibrariesLoadedListener
import com.ixritro.encountergenerator.utils.environmentKeyToDrawableInt
import com.ixritro.encountergenerator.utils.environmentKeyToName
import com.ixritro.encountergenerator.utils.environmentNameToDrawableInt
import com.ixritro.encountergenerator.utils.environmentNameToKey
import com.ixritro.encountergenerator.utils.setupEncounter
import com.ixritro.encountergenerator.utils.setupEncounterInterface
import com.ixritro.encountergenerator.utils.loadLibraries
import com.ixritro.encountergenerator.utils.checkImportIntent
import com.ixritro.encountergenerator.utils.getInitiativeTrackerIntent
import com.ixritro.encountergenerator.utils.runEncounter
import com.ixritro.encountergenerator.utils.filterByEnvironment
import com.ixritro.encountergenerator.utils.startInitiativeTracker
import com.ixritro.slang.extensions.start

import kotlinx.android.synthetic.clearFindViewByIdCache
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.content_main_seed_constraint.*

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {


    // sets up tool bar and side drawer, loads libraries, checks for an import intent and shows the seed scene
    override fun onCreate( savedInstanceState : Bundle? ) {
        super.onCreate( savedInstanceState )
        setContentView( R.layout.activity_main )

        setSupportActionBar( toolbar_base )
        // Starts loading the libraries into the shared monsterList with no listener, so nothing
        // waits on this call; generateEncounterSeed calls loadLibraries again and works from that
        // call's callback.
        loadLibraries (this, monsterList, null)

        checkImportIntent(this)

        setupInterface( toolbar_base )
        // Must come after setContentView, because the lazy sceneSeed is built from scene_root on
        // its first access here.
        setupScenes( sceneSeed )

    }

    // Registered as the drawer listener in setupInterface and removed in onDestroy, so both calls
    // must see this same instance.
    private lateinit var toggle: ActionBarDrawerToggle

    // Scene last passed to setupScenes; onBackPressed compares it with sceneSeed to decide whether
    // back returns to the seed scene.
    private var activeScene: Scene? = null

    // Shared list that loadLibraries fills; setupEncounterInterface and the run-encounter handler
    // also read it.
    private val monsterList = arrayListOf<Monster>()

    // Null until the first generateEncounterSeed callback. After that, setupSeedScene restores the
    // seed views from it and startEncounterGeneration regenerates from it.
    private var encounterCreationDataMonsters : EncounterCreationDataMonster? = null
    // Set only in generation callbacks; setupLiveScene reads it at once, so entering the generated
    // scene before a generation finishes throws UninitializedPropertyAccessException.
    private lateinit var currentEncounter : Encounter


    // sets up scene land the tv & btn listeners listeners
    private fun setupSeedScene( scene : Scene) {
        scene.sceneRoot.findViewById<TextView>(R.id.tv_hero_number).setOnClickListener {
            startPicker( R.id.tv_hero_number ) }

        // The label views beside each value open the same picker as the value itself, so a tap
        // anywhere in the row edits that setting.
        scene.sceneRoot.findViewById<TextView>(R.id.tv_1_1).setOnClickListener {
            startPicker( R.id.tv_hero_number ) }
        scene.sceneRoot.findViewById<TextView>(R.id.tv_1_2).setOnClickListener {
            startPicker( R.id.tv_hero_number ) }


        scene.sceneRoot.findViewById<TextView>(R.id.tv_hero_avglevel).setOnClickListener {
            startPicker( R.id.tv_hero_avglevel ) }

        scene.sceneRoot.findViewById<TextView>(R.id.tv_2_1).setOnClickListener {
            startPicker( R.id.tv_hero_avglevel ) }
        scene.sceneRoot.findViewById<TextView>(R.id.tv_2_2).setOnClickListener {
            startPicker( R.id.tv_hero_avglevel ) }

        scene.sceneRoot.findViewById<TextView>(R.id.tv_environment).setOnClickListener {
            startPicker( R.id.tv_environment ) }

        scene.sceneRoot.findViewById<TextView>(R.id.tv_3_1).setOnClickListener {
            startPicker( R.id.tv_environment ) }
        scene.sceneRoot.findViewById<TextView>(R.id.tv_3_2).setOnClickListener {
            startPicker( R.id.tv_environment ) }

        // The environment is read from the displayed name at tap time; the scene switch waits for
        // the callback, by which point currentEncounter holds the result.
        scene.sceneRoot.findViewById<Button>( R.id.btn_generate ).setOnClickListener {
            generateEncounterSeed( scene.sceneRoot.findViewById<TextView>( R.id.tv_environment ).text.toString(), object : EncounterGeneratedListener {
                override fun onEncounterReady(result: Encounter) {

                    changeScene( sceneGenerated )

                }
            })
        }


        // Leads to the travel calendar instead of showing an encounter.
        scene.sceneRoot.findViewById<ImageButton>( R.id.btn_switch_mode ).setOnClickListener {
                startTravelSeed()
        }




        // When a generation has already run, the freshly inflated seed views are refilled from the
        // stored creation data and the header shows that environment; otherwise the header falls
        // back to the forest image.
        val environmentDrawable =
        if (encounterCreationDataMonsters != null)
        {

            // Maps the stored count back to the words the hero-number picker writes. Six maps to
            // many, the text the picker puts in place of six or more, and any other value falls
            // back to one; for example heroesNumber 4 gives R.string.four.
            val heroNumber = when (encounterCreationDataMonsters!!.heroesNumber) {
                                                                                    1 -> getString(R.string.one)
                                                                                    2 -> getString(R.string.two)
                                                                                    3 -> getString(R.string.three)
                                                                                    4 -> getString(R.string.four)
                                                                                    5 -> getString(R.string.five)
                                                                                    6 -> getString(R.string.many)
                                                                                    else -> getString(R.string.one)
                                                                                } // when


            scene.sceneRoot.findViewById<TextView>( R.id.tv_hero_number )
                .text = heroNumber

            scene.sceneRoot.findViewById<TextView>( R.id.tv_hero_avglevel )
                .text = encounterCreationDataMonsters!!.heroesLevel.toString()

            // The stored environment is a key, so it is turned back into the display name that
            // generateEncounterSeed later converts with environmentNameToKey.
            val environment = encounterCreationDataMonsters!!.environment
            scene.sceneRoot.findViewById<TextView>( R.id.tv_environment )
                            .text = environmentKeyToName(this, environment)

            environmentKeyToDrawableInt(scene_root.context, environment)

        } else { R.drawable.forest } // if

        // Loads the header image center-cropped into iv_header_bg under this scene's root.
        Glide.with(this).load(environmentDrawable)
                        .apply(RequestOptions().centerCrop()).into(scene.sceneRoot.findViewById(R.id.iv_header_bg))

    } // setupSeedScene()





    // generates encounter to get hero number, level and envir, but doesn't display the encounter
    private fun startTravelSeed()
    {

        // Runs a full generation so that encounterCreationDataMonsters is rebuilt from the current
        // seed views; the generated encounter itself is not passed on.
        generateEncounterSeed(tv_environment.text.toString(), object : EncounterGeneratedListener {
             override fun onEncounterReady(result: Encounter) {
                 val intent = Intent( this@MainActivity, TravelCalendarActivity::class.java )
                 // Only party size, level and environment carry over; the monster list and hazards
                 // are sent empty.
                 val travelCreationData =
                     EncounterCreationDataMonster(
                         listOf<Pair<String, List<Monster>>>(),
                         encounterCreationDataMonsters!!.heroesNumber,
                         encounterCreationDataMonsters!!.heroesLevel,
                         encounterCreationDataMonsters!!.environment,
                         listOf<Hazard>()
                     )

                 // Serialized to a JSON string with Gson so the data can travel as an Intent
                 // extra.
                 intent.putExtra("encounter creation data",
                     Gson().toJson(travelCreationData,
                         EncounterCreationDataMonster::class.java))

                 intent.start(this@MainActivity)
            }
        })

    }// startTravelSeed()


    // setups side drawer
    private fun setupInterface( toolbar : Toolbar) {

        // The toggle ties the toolbar's drawer icon to drawer_layout; syncState after registering
        // brings the icon in line with the drawer's current state.
        toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string
                .navigation_drawer_close
        )

        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        // Drawer item taps arrive in onNavigationItemSelected.
        nav_view.setNavigationItemSelectedListener(this)

        // if there's no initiative tracker, marks this side drawer item as needing it
        if (getInitiativeTrackerIntent(this) == null) nav_view.menu.getItem(4)
            .setActionView(R.layout.menu_component_needed)

    } // setupInterface()


    // changes the scenes(seed to live or vice-versa)
    internal fun changeScene(scene: Scene) {
        // go() puts the scene's layout into the root first; setup must come after so the
        // findViewById calls find the new views. The synthetic view cache still holds the old
        // scene's views, so it is cleared.
        TransitionManager.go(scene)
        clearFindViewByIdCache()
        setupScenes( scene )
    } // changeScene()


    // default scene is seed view group, otherwise it sets up the live view group
    private fun setupScenes( scene: Scene ) {

        // Recorded before setup, even for a scene matching neither branch, so onBackPressed always
        // sees the scene on screen.
        activeScene = scene
        // Compares against the two lazy scenes, which return the same objects on every access; any
        // other scene gets no setup.
        when( scene ) {
            sceneSeed -> {
                            setupSeedScene( scene )
                         }
            sceneGenerated -> {
                                setupLiveScene( scene )
                              }
        }
    } // setupScenes()


    // fast listener for displaying encounter in the view group
    private fun setupLiveScene( scene: Scene )
    {

        // The run handler reads currentEncounter when tapped, not when wired, so it starts
        // whatever encounter the regenerate button last stored.
        setupEncounterInterface( this, scene.sceneRoot.findViewById( R.id.cl_scene_encounter ), monsterList, View.OnClickListener
        {
            runEncounter(this, currentEncounter.creatures, monsterList )
        } )

        scene.sceneRoot.findViewById<Button>(R.id.btn_scngenerated_back).setOnClickListener { changeScene( sceneSeed ) }


        // The one-element array gives the click lambda and the delayed reset a shared mutable
        // flag; while it is false, taps are ignored.
        var fastListenerEnabled = arrayOf( true )
        scene.sceneRoot.findViewById<Button>(R.id.btn_scngenerated_generate)
                                .setOnClickListener { if (fastListenerEnabled[0])
                                                        {
                                                            fastListenerEnabled[0] = false
                                                            // A Handler made on the main thread posts the reset
                                                            // to the main looper, so the button takes a new tap
                                                            // 600 ms after the last accepted one, even if
                                                            // generation is still running.
                                                            Handler().postDelayed({ fastListenerEnabled[0] = true }, 600)
                                                            // Regeneration reuses the stored creation data, so
                                                            // party and environment stay as they were set in the
                                                            // seed scene.
                                                            startEncounterGeneration( EncounterDifficulty.RANDOM, object : EncounterGeneratedListener
                                                            {
                                                                override fun onEncounterReady(result: Encounter ) {
                                                                    // Kept so the run button starts the encounter
                                                                    // now on screen.
                                                                    currentEncounter = result
                                                                    // Redraws the encounter layout in place; the scene
                                                                    // itself does not change.
                                                                    setupEncounter( scene.sceneRoot.findViewById( R.id.cl_scene_encounter ),
                                                                                    result, encounterCreationDataMonsters )
                                                                }
                                                            } )
                                                        } // if
                                                    }


        // Shows the encounter stored before the switch; regenerations replace it later through the
        // callback above.
        setupEncounter( scene.sceneRoot.findViewById( R.id.cl_scene_encounter), currentEncounter, encounterCreationDataMonsters )
    } // setupLiveScene()


    // Generates from whatever the seed views show when the libraries finish loading, so it must
    // run while the seed scene's views exist.
    internal fun generateEncounterSeed( environmentString : String, externalListener: EncounterGeneratedListener)
    {
        // Turns the display name into a key; filterByEnvironment and the stored creation data both
        // work with the key.
        val environment = environmentNameToKey(scene_root.context, environmentString)

        loadLibraries (this, monsterList, object : LibrariesLoadedListener
        {
            // This parameter shadows the field of the same name, so the filter below uses the list
            // handed back by loadLibraries.
            override fun onLibrariesLoaded(monsterList: ArrayList<Monster>)
            {
                // Hero count text, such as the many word, goes through groupNumberToInt. The level
                // text must parse as an integer, otherwise toInt throws NumberFormatException; the
                // level picker writes only 1 to 20.
                val numberHeroes = GeneratorUtils.groupNumberToInt(baseContext, tv_hero_number.text.toString())
                val level = tv_hero_avglevel.text.toString().toInt()

                // Stored in the field before generation so that regenerations, the travel path and
                // the seed scene restore all reuse it.
                encounterCreationDataMonsters =
                    EncounterCreationDataMonster(           filterByEnvironment (monsterList, environment),
                                                            numberHeroes,
                                                            level,
                                                            environment )

                AsyncGenerateEncounter(this@MainActivity, encounterCreationDataMonsters!!, EncounterDifficulty.RANDOM, object : EncounterGeneratedListener
                {
                    override fun onEncounterReady(result: Encounter) {
                        // Set before forwarding because the external listener may switch to the
                        // generated scene, whose setup reads currentEncounter at once.
                        currentEncounter = result
                        externalListener.onEncounterReady(result)
                    }

                }) // AsyncGenerateEncounter ...
            }
        } ) // loadLibraries ...
    } // generateEncounterSeed( )


    // after certain activity results, reloads (updates) monster list
    override fun onActivityResult( requestCode: Int, resultCode: Int, data: Intent? ) {
        when ( requestCode ) {

            // Only these two request codes reload monsterList (emptied first, as loadLibraries
            // reuses a filled list); other results are ignored.
            CODE_MONSTER_CREATOR, CODE_MONSTER_LIBRARY -> loadLibraries (this, monsterList.apply { clear() }, null)
        } // when
    } // onActivityResult()


    // generates encounter in background toinform the activity when it's ready to be displayed
    internal fun startEncounterGeneration( difficulty : EncounterDifficulty,
                                            listener: EncounterGeneratedListener)
    {
        // Throws NullPointerException if called before generateEncounterSeed has stored creation
        // data.
        AsyncGenerateEncounter( this@MainActivity, encounterCreationDataMonsters!!, EncounterDifficulty.RANDOM, listener )
    } // startEncounterGeneration()



    // removes side drawer listener
    override fun onDestroy() {
        super.onDestroy()
        // Undoes the addDrawerListener from setupInterface.
        drawer_layout.removeDrawerListener( toggle )
    }


    // inflates menu file
    override fun onCreateOptionsMenu( menu: Menu ) :Boolean {
        // Returning true makes the inflated menu show.
        menuInflater.inflate(R.menu.main, menu)

        return true
    }

    // makes it work(makes top right 3 dots button work)
    override fun onOptionsItemSelected( item : MenuItem) : Boolean {
        // No item is handled here; every selection goes to the default handling.
        return when ( item.itemId ) {
            else -> super.onOptionsItemSelected( item )
        }
    }


    // branches out using the sideDrawer, when an item is selected, the drawer closes
    override fun onNavigationItemSelected( item : MenuItem) : Boolean {

        // Each branch launches its screen; ids not listed still close the drawer below.
        when ( item.itemId ) {

            R.id.nav_init_tracker -> {

                // Uses the initiative tracker helper, whose presence setupInterface checks when
                // flagging drawer item 4.
                startInitiativeTracker(this)

            } // init tracker
            R.id.nav_monster_library -> {

                startActivity(Intent(this, MonstersLibrary::class.java))

            } // monster library

            R.id.nav_hazards_library -> {

                startActivity(Intent(this, HazardsLibrary::class.java))

            } // hazards library

            R.id.nav_treasure_gen -> {

                startActivity(Intent( this, TreasureGeneratorActivity::class.java ))

            } // treasure generator

            R.id.nav_new_monster -> {

                startActivity(Intent( this, NewMonsterActivity::class.java ))

            } // new monster

            R.id.nav_about -> {

                startActivity(Intent( this, AboutActivity::class.java ))

            } // about activity

        } // when

        // The drawer closes after every selection, and returning true marks the item as selected.
        drawer_layout.closeDrawer(Gravity.START)
        return true
    }


    // either close side drawer or goes back to the first scene(seed) or default back behaviour
    override fun onBackPressed() {

        // Order matters: an open drawer closes first, then a non-seed scene returns to the seed,
        // and only on the seed scene does back fall through to the default behaviour.
        when {
            drawer_layout.isDrawerOpen(Gravity.START)  -> drawer_layout.closeDrawer(Gravity.START)

            activeScene != sceneSeed  -> changeScene( sceneSeed )

            else -> super.onBackPressed()

        } // when


    } // onbackpressed


    // starts picker for hero number, hero level and environment settings
    private fun startPicker( editViewId: Int )
    {

        // Set only by the environment picker, whose choice also updates the header image.
        var changeBg = false
        // Defaults to the level view, which is the level picker's target; the other branches
        // replace it.
        var editTextView = findViewById<TextView>(R.id.tv_hero_avglevel)

        // These limits fit the level picker; the other branches shrink maxValue to their list
        // length so that the 1-based value always indexes displayedValues.
        val numberPicker = MaterialNumberPicker.Builder(this)
                                .minValue(1)
                                .maxValue(20)
                                .defaultValue(1)
                                .backgroundColor( ContextCompat.getColor(this, R.color
                                                                                .colorTransparentWhiteLight ) )
                                .separatorColor( ContextCompat.getColor(this, R.color
                                                                                .colorAccent ) )
                                .textColor( ContextCompat.getColor(this, R.color.white ))
                                .textSize(20f)
                                .enableFocusability(false)
                                .wrapSelectorWheel(true)
                                .build()

        val values = mutableListOf<String>()
        var title: String? = null

        when (editViewId){

            R.id.tv_hero_avglevel -> {

                for (i in 1..20 ) values.add(i.toString() )
                title = getString(R.string.party_avg)
            }
            R.id.tv_hero_number -> {

                values.add(getString(R.string.one))
                values.add(getString(R.string.two))
                values.add(getString(R.string.three))
                values.add(getString(R.string.four))
                values.add(getString(R.string.five))
                values.add(getString(R.string.six_or_more))
                // Six entries, so values run from 1 to 6.
                numberPicker.maxValue = values.size
                editTextView = tv_hero_number
                title = getString(R.string.how_many_heroes)
            }
            R.id.tv_environment -> {

                values.add(getString(R.string.forest))
                values.add(getString(R.string.mountain))
                values.add(getString(R.string.swamp))
                values.add(getString(R.string.desert))
                values.add(getString(R.string.arctic))
                values.add(getString(R.string.coast))
                values.add(getString(R.string.aquatic))
                values.add(getString(R.string.grassland))
                values.add(getString(R.string.underground))
                values.add(getString(R.string.city))
                values.add(getString(R.string.ruins))
                values.add(getString(R.string.dungeon))
                // Twelve environments, so values run from 1 to 12.
                numberPicker.maxValue = values.size
                editTextView = tv_environment
                changeBg = true
                title = getString(R.string.encounter_setting)
            }


        } // when

        val displayedValues = values.toTypedArray( )
        numberPicker.setDisplayedValues( displayedValues )

        AlertDialog.Builder( this@MainActivity, R.style.DialogBlackRed )
                .setTitle(title )
                .setView(numberPicker)
                .setPositiveButton(getString(android.R.string.ok)){dialog, which ->
                    var display_string = displayedValues[numberPicker.value - 1]

                    // An environment pick reloads the header from the chosen name. A six-or-more
                    // hero pick is written as many, the same word setupSeedScene uses and
                    // groupNumberToInt reads.
                    if ( changeBg ) {
                        val environmentDrawableInt = environmentNameToDrawableInt(
                            scene_root.context,
                            display_string )
                        Glide.with(this@MainActivity)
                                .load(environmentDrawableInt)
                                .apply(RequestOptions().centerCrop())
                                .into(findViewById<ImageView>(R.id.iv_header_bg))

                    } else if ( display_string == getString(R.string.six_or_more) ) {
                    display_string = getString(R.string.many)

                } // if
                    // Writes the shown choice into the target view; generateEncounterSeed reads
                    // these texts later.
                    editTextView.text = display_string
                }
                .show()
    }



    // Lazy so that scene_root is looked up only after setContentView; every later access returns
    // the same Scene, which the comparisons in setupScenes and onBackPressed rely on.
    private val sceneSeed: Scene by lazy {
        Scene.getSceneForLayout(
                scene_root,
                R.layout.content_main_seed_constraint,
                this )
    }

    // Built the same lazy way as sceneSeed, from content_encounter; in this file it is entered
    // only from the generate button's callback.
    internal val sceneGenerated: Scene by lazy {
        Scene.getSceneForLayout(
                scene_root,
                R.layout.content_encounter,
                this )
    }

}
