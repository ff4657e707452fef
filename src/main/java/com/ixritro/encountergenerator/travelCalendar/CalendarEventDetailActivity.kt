/*
 * Shows one generated encounter in detail. onCreate reads the Encounter passed with the launching
 * intent. setupInterface inflates the encounter content and fills it once the monster libraries
 * report they are loaded. It then places that content inside the event_detail_wrapper frame.
 */
package com.ixritro.encountergenerator.travelCalendar

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Encounter
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.utils.LibrariesLoadedListener
import com.ixritro.encountergenerator.utils.loadLibraries
import com.ixritro.encountergenerator.utils.runEncounter
import com.ixritro.encountergenerator.utils.setupEncounter
import com.ixritro.encountergenerator.utils.setupEncounterInterface

class CalendarEventDetailActivity : AppCompatActivity() {

    private val monsterList = ArrayList<Monster>()
    private lateinit var currentEncounter : Encounter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar_event_detail)
        // The !! throws if the intent carries no extras, and the cast fails unless the caller
        // stored an Encounter under this exact key.
        currentEncounter = intent.extras!!.get("Generated encounter data") as Encounter
        setupInterface()
    }

    private fun setupInterface() {
        // The wrapper is passed only for layout parameters (attachToRoot is false); the view is
        // attached at the end of this method.
        val encounterContent = LayoutInflater.from(this).inflate(R.layout.content_encounter, findViewById<FrameLayout>(R.id.event_detail_wrapper), false)

        loadLibraries(this, monsterList, object : LibrariesLoadedListener {
            override fun onLibrariesLoaded(monsterList: ArrayList<Monster>) {
                // The click listener runs the stored encounter's creatures against the monster
                // list that the libraries callback delivers.
                setupEncounterInterface(this@CalendarEventDetailActivity, encounterContent.findViewById<ConstraintLayout>(R.id.cl_scene_encounter), monsterList, View.OnClickListener {
                    runEncounter(this@CalendarEventDetailActivity, currentEncounter.creatures, monsterList)
                })
                setupEncounter(encounterContent.findViewById<ConstraintLayout>(R.id.cl_scene_encounter), currentEncounter)
            }
        })

        // Runs right after loadLibraries is called; the listener reaches its views through
        // encounterContent, not the window, so it works whether it fires before or after this
        // attach.
        findViewById<FrameLayout>(R.id.event_detail_wrapper).addView(encounterContent)
    }
}
