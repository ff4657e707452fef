/*
 * Shows one generated encounter on its own screen. The encounter arrives as a JSON string in the
 * launching intent and is parsed into currentEncounter. That encounter, together with the
 * allMonsters list, is then handed to shared encounter-interface helpers. The up arrow in the
 * action bar acts like the back button.
 */
package com.ixritro.encountergenerator.travelCalendar

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Encounter
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.utils.LibrariesLoadedListener
import com.ixritro.encountergenerator.utils.loadLibraries
import com.ixritro.encountergenerator.utils.runEncounter
import com.ixritro.encountergenerator.utils.setupEncounter
import com.ixritro.encountergenerator.utils.setupEncounterInterface
import com.ixritro.slang.extensions.gone
import kotlinx.android.synthetic.main.content_encounter.*

class EncounterActivity : AppCompatActivity() {
    lateinit var currentEncounter: Encounter
    var allMonsters: MutableList<Monster> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_encounter)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The extra key must match, character for character, the key the launching screen used
        // when it put the JSON in the intent.
        val gsonData: String = intent.getStringExtra("Generated encounter data")
        // The anonymous TypeToken subclass gives Gson the full Encounter type to build from the
        // JSON.
        currentEncounter = Gson().fromJson(gsonData, object : TypeToken<Encounter>() {}.type)
        // The interface is built before loadLibraries runs. The click handler reads allMonsters
        // only when clicked, so it sees whatever the list holds at that moment.
        setupInterface()
        // The same allMonsters instance given to setupInterface is passed here too. The listener's
        // own callback ignores the list it receives.
        loadLibraries(this, allMonsters, object : LibrariesLoadedListener {
            override fun onLibrariesLoaded(monsterList: ArrayList<Monster>) { }
        })
    }

    private fun setupInterface() {
        // The shared encounter layout includes generate and back buttons, and this screen hides
        // both.
        findViewById<Button>(R.id.btn_scngenerated_generate).gone()
        findViewById<Button>(R.id.btn_scngenerated_back).gone()
        setupEncounterInterface(this, cl_scene_encounter, allMonsters, View.OnClickListener {
            // currentEncounter.creatures is read on each click, not captured when the interface is
            // set up.
            runEncounter(this, currentEncounter.creatures, allMonsters)
        })
        setupEncounter(cl_scene_encounter, currentEncounter)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returns true to report the up navigation as handled.
        onBackPressed()
        return true
    }
}
