/*
 * Shows one travel day so its title and description can be edited, and adds, regenerates or
 * removes the day's random encounter. onCreate decodes the day from JSON in the launching intent.
 * It then starts loading the monster and hazard libraries, and the add button is enabled once both
 * lists have content. Generation filters both libraries by the day's environment, then stores the
 * result and its hazard on travelDay. populateByEncounter then redraws the encounter views.
 * Leaving by back or up writes the edited fields into travelDay and returns it as JSON under
 * KEY_TRAVEL_DAY with RESULT_OK.
 */
package com.ixritro.encountergenerator

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.transition.TransitionManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.widget.Button
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixritro.encountergenerator.data.Encounter
import com.ixritro.encountergenerator.data.EncounterCreationDataMonster
import com.ixritro.encountergenerator.data.Hazard
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.data.TravelDay
import com.ixritro.encountergenerator.travelCalendar.EncounterActivity
import com.ixritro.encountergenerator.utils.AsyncGenerateEncounter
import com.ixritro.encountergenerator.utils.EncounterDifficulty
import com.ixritro.encountergenerator.utils.EncounterGeneratedListener
import com.ixritro.encountergenerator.utils.HazardsLoadedListener
import com.ixritro.encountergenerator.utils.LibrariesLoadedListener
import com.ixritro.encountergenerator.utils.VolleyCallback
import com.ixritro.encountergenerator.utils.attitudeToFaction
import com.ixritro.encountergenerator.utils.evalAttitude
import com.ixritro.encountergenerator.utils.filterByEnvironment
import com.ixritro.encountergenerator.utils.filterHazards
import com.ixritro.encountergenerator.utils.generateHazard
import com.ixritro.encountergenerator.utils.getColorByFaction
import com.ixritro.encountergenerator.utils.loadHazardLibraries
import com.ixritro.encountergenerator.utils.loadLibraries
import com.ixritro.encountergenerator.utils.searchWikiForImage
import com.ixritro.slang.extensions.color
import com.ixritro.slang.extensions.gone
import com.ixritro.slang.extensions.image
import com.ixritro.slang.extensions.string
import com.ixritro.slang.extensions.toJson
import com.ixritro.slang.extensions.visible
import kotlinx.android.synthetic.main.activity_day_detail.*

class DayDetailActivity : AppCompatActivity() {
    // Set from the intent in onCreate before any other method reads it, changed in place by
    // generation and removal, and sent back as the activity result.
    lateinit var travelDay: TravelDay
    // The callback below never reassigns this list, while allHazards is replaced by the list the
    // hazard callback delivers.
    private var allMonsters = mutableListOf<Monster>()
    private var allHazards = mutableListOf<Hazard>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_day_detail)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // the add button is enabled only once both monsters and hazards are loaded
        loadLibraries(this, allMonsters, object : LibrariesLoadedListener {
            override fun onLibrariesLoaded(monsterList: ArrayList<Monster>) {
                // Each callback tests the other list, so whichever load finishes second turns the
                // button on. For example, if monsters arrive first, allHazards is still empty and
                // the button stays off until the hazard callback sees a non-empty allMonsters.
                findViewById<Button>(R.id.btn_daydetail_add_encounter).isEnabled = allHazards.isNotEmpty()
            }
        })
        loadHazardLibraries(this, object : HazardsLoadedListener {
            override fun onHazardsLoaded(hazardsList: ArrayList<Hazard>) {
                allHazards = hazardsList
                findViewById<Button>(R.id.btn_daydetail_add_encounter).isEnabled = allMonsters.isNotEmpty()
            }
        })

        //getting value passed in
        val dayString = intent.getStringExtra(KEY_TRAVEL_DAY)
        //converting JSONString to Java Object
        travelDay = Gson().fromJson<TravelDay>(dayString, object : TypeToken<TravelDay>() {}.type)

        title = "${string(R.string.day)} ${travelDay.dayNumber}"

        // This must run after travelDay is decoded, because the button label depends on
        // travelDay.encounter.
        setupInterface()

        populateByDay()
    }

    private fun setupInterface() {
        // The button's text doubles as its state, and the click handler below reads it to choose
        // between adding and removing.
        btn_daydetail_add_encounter.text = string(if (travelDay.encounter == null) R.string.add else R.string.remove)
        btn_daydetail_add_encounter.setOnClickListener {
            if (btn_daydetail_add_encounter.text == string(R.string.add)) {
                startEncounterGeneration(object : EncounterGeneratedListener {
                    override fun onEncounterReady(result: Encounter) {
                        populateByEncounter()
                    }
                })
                // The label switches to remove right away, before the asynchronous result arrives,
                // so a second tap removes instead of starting another generation.
                btn_daydetail_add_encounter.text = string(R.string.remove)
            } else {
                // Clearing the encounter first makes populateByEncounter take its empty branch and
                // hide the encounter views.
                travelDay.encounter = null
                populateByEncounter()
                btn_daydetail_add_encounter.text = string(R.string.add)
            }
        }
        btn_daydetail_generate_encounter.setOnClickListener {
            // Regenerating replaces travelDay.encounter without changing the button label, which
            // already reads remove.
            startEncounterGeneration(object : EncounterGeneratedListener {
                override fun onEncounterReady(result: Encounter) {
                    populateByEncounter()
                }
            })
        }
    }

    private fun populateByDay() {
        daydetail_title_tiet.setText(travelDay.title)
        daydetail_content_tiet.setText(travelDay.description)

        populateByEncounter()
    }

    internal fun populateByEncounter() {
        // This animates the visibility changes made by both branches below.
        TransitionManager.beginDelayedTransition(daydetail_root)
        // When an encounter exists, its views are shown and the method returns early. Otherwise
        // the code after this block hides them and shows the no-encounter text.
        travelDay.encounter?.let { encounter ->

            daydetail_monster_scrim.visible()
            btn_daydetail_generate_encounter.visible()

            daydetail_encounter_image.let { img ->
                val creature = encounter.creatures[0]
                // Only the first creature's name is searched. On success the returned string is
                // loaded as an image URI with a placeholder, and on error nothing changes, so the
                // view keeps whatever it showed before.
                searchWikiForImage(this, creature.name, object : VolleyCallback<RecyclerView.ViewHolder> {
                    override fun onVolleySuccess(result: String, id: Int, holder: RecyclerView.ViewHolder?) {
                        img.image(Uri.parse(result), placeholder = R.drawable.battle_bg)
                    }

                    override fun onVolleyError(result: String, id: Int, holder: RecyclerView.ViewHolder?) {}
                }, null, 0)


                img.visible()

                // The encounter is sent to EncounterActivity as JSON under KEY_ENCOUNTER.
                img.setOnClickListener {
                    startActivity(Intent(this, EncounterActivity::class.java).apply {
                        putExtra(KEY_ENCOUNTER, encounter.toJson())

                    })
                }
            }

            daydetail_encounter_titletext.let { text ->
                val attitude = evalAttitude(text.context, encounter.creatures)
                // A null difficulty gives an empty title.
                text.text = encounter.difficulty?.capitalize() ?: ""
                // The text color comes from the creatures' attitude, mapped to a faction and then
                // to that faction's color.
                text.setTextColor(getColorByFaction(text.context, attitudeToFaction(text.context, attitude)))
            }
            return
        }

        daydetail_encounter_image.gone()
        daydetail_monster_scrim.gone()
        btn_daydetail_generate_encounter.gone()

        daydetail_encounter_titletext.let { text ->
            text.text = string(R.string.no_encounter)
            text.setTextColor(this.color(R.color.almostWhite))
        }
    }


    internal fun startEncounterGeneration(listener: EncounterGeneratedListener) {
        // Monsters are filtered by the day's environment, and the hazards by the same environment,
        // so the encounter and its hazard fit the day's setting.
        val eligibleMonsterList = filterByEnvironment(allMonsters, travelDay.environment)
        val encounterCreationDataMonsters = EncounterCreationDataMonster(eligibleMonsterList,
                travelDay.heroesNumber,
                travelDay.heroesLevel,
                travelDay.environment,
                filterHazards(travelDay.environment, allHazards))

        // The difficulty is always RANDOM here, and the hero count and level come from the travel
        // day.
        AsyncGenerateEncounter(this, encounterCreationDataMonsters, EncounterDifficulty.RANDOM, object : EncounterGeneratedListener {
            override fun onEncounterReady(result: Encounter) {
                // The hazard is picked from the same filtered hazard list and attached before the
                // encounter is stored. The caller's listener runs only after travelDay already
                // holds the result.
                result.hazard = generateHazard(encounterCreationDataMonsters.hazards)

                travelDay.encounter = result
                listener.onEncounterReady(result)
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up button goes through onBackPressed so edits are saved the same way as with the
        // back key.
        onBackPressed()
        return true
    }


    override fun onBackPressed() {
        // The text fields are copied into travelDay before it is serialized. Without this, edits
        // to the title and description would be lost from the result.
        travelDay.title = daydetail_title_tiet.text.toString()
        travelDay.description = daydetail_content_tiet.text.toString()
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra(KEY_TRAVEL_DAY, travelDay.toJson())
        })

        super.onBackPressed()
    }
}
