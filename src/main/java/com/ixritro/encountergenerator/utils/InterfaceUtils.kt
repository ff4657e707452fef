/*
 * Sets up and fills the shared encounter view inside a ConstraintLayout. setupEncounterInterface
 * must run first, because it installs the BattleAdapterK on rv_creatures_list that setupEncounter
 * later casts and refills. setupEncounter shows the difficulty and attitude, sets the adapter's
 * faction from the attitude, swaps in the creatures and hands off to setupHazard. setupHazard
 * loads and filters hazards when the creation data has none yet. generateHazardForEncounter then
 * picks a hazard, but only when creation data is given, stores it on the encounter and shows or
 * hides the hazard view. Tapping a creature opens its monster sheet or offers to create that
 * monster, and tapping the hazard opens its detail screen.
 */
package com.ixritro.encountergenerator.utils

import android.app.Activity
import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.ixritro.encountergenerator.CODE_MONSTER_CREATOR
import com.ixritro.encountergenerator.CODE_MONSTER_LIBRARY
import com.ixritro.encountergenerator.MonsterSheet
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Creature
import com.ixritro.encountergenerator.data.Encounter
import com.ixritro.encountergenerator.data.EncounterCreationDataMonster
import com.ixritro.encountergenerator.data.Hazard
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.hazards.HazardDetailActivity
import com.ixritro.encountergenerator.listcomponents.BattleAdapterK
import com.ixritro.encountergenerator.newMonster.NewMonsterActivity
import com.ixritro.encountergenerator.view.FoldableDescriptionView

/**
 * Interface utils to share code between components
 */

// MARK: Encounter
fun setupEncounterInterface(activity: Activity, wrapper: ConstraintLayout, monsterList: MutableList<Monster>, externalClickListener: View.OnClickListener) {
    // The adapter starts empty and gets its creatures only when setupEncounter calls swapDataset.
    val list = ArrayList<Creature>()

    val listener = object : CreatureClickListener {
        override fun onCreatureClicked(clickedItemIndex: Int, creature: Creature) {
            // The tapped creature is looked up against monsterList. A null result means there is
            // no matching monster, and the code instead shows a snackbar that offers to create
            // one.
            val monster = monsterLookup(wrapper.context, creature, monsterList)

            if (monster != null) {
                val startIntent = Intent(wrapper.context, MonsterSheet::class.java)
                startIntent.putExtra("monster data", monster)
                // The caller's onActivityResult tells this result apart by CODE_MONSTER_LIBRARY.
                activity.startActivityForResult(startIntent, CODE_MONSTER_LIBRARY)

            } else {
                // monster not available: offer to create it from the creature
                Snackbar.make(wrapper.findViewById(R.id.rv_creatures_list), R.string.warning_notavailable, Snackbar.LENGTH_SHORT).setAction(wrapper.context.getString(R.string.action_create_monster), object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val startIntent = Intent(wrapper.context, NewMonsterActivity::class.java)
                        // Without the "Nx " count prefix, since this monster is built from the
                        // creature's data only.
                        startIntent.putExtra("monster data", monsterFromCreature(creature, showCreatureNumber = false))
                        // Separate request code CODE_MONSTER_CREATOR, so a result from monster creation is not
                        // handled as a sheet result.
                        activity.startActivityForResult(startIntent, CODE_MONSTER_CREATOR)
                    }
                }).show()

            }

        }


    }
    val battleAdapterK = BattleAdapterK(list, listener)

    val generatedRV = wrapper.findViewById<RecyclerView>(R.id.rv_creatures_list)
    generatedRV.adapter = battleAdapterK
    generatedRV.layoutManager = LinearLayoutManager(activity)

    // The run button only forwards the click, with its possibly null view, to
    // externalClickListener, so the caller decides what running the encounter does.
    wrapper.findViewById<Button>(R.id.btn_scngenerated_run_encounter).setOnClickListener(object: View.OnClickListener {
        override fun onClick(v: View?) {
            externalClickListener.onClick(v)
        }
    })
}

/**
 * When encounterCreationDataMonsters is left null, no new hazard is generated, and the view shows
 * whatever hazard the encounter already holds.
 */
fun setupEncounter(wrapper: ConstraintLayout, currentEncounter: Encounter, encounterCreationDataMonsters: EncounterCreationDataMonster? = null) {
    wrapper.findViewById<TextView>(R.id.tv_difficulty).text = currentEncounter.difficulty
    val generatedList = currentEncounter.creatures


    val context = wrapper.context
    // The same attitude text fills tv_attitude and is mapped to the adapter's faction, so the
    // label and the faction come from one evaluation.
    val attitude = evalAttitude(context, generatedList)
    wrapper.findViewById<TextView>(R.id.tv_attitude).text = attitude


    // This cast throws unless setupEncounterInterface has already installed a BattleAdapterK on
    // this wrapper's list.
    val battleAdapter = wrapper.findViewById<RecyclerView>(R.id.rv_creatures_list).adapter as BattleAdapterK
    battleAdapter.faction = attitudeToFaction(wrapper.context, attitude)
    battleAdapter.swapDataset(generatedList)

    setupHazard(wrapper, currentEncounter, encounterCreationDataMonsters)
}

fun setupHazard(wrapper: ConstraintLayout, currentEncounter: Encounter, encounterCreationDataMonsters: EncounterCreationDataMonster?) {
    // Hazards are loaded only when creation data exists and its hazard list is empty. Once the
    // callback stores a non-empty filtered list, later calls with the same data skip loading. If
    // filtering leaves an empty list, the next call loads again.
    if (encounterCreationDataMonsters != null && encounterCreationDataMonsters.hazards.isEmpty()) {
        // hazards not loaded yet: load and filter them by environment first
        loadHazardLibraries(wrapper.context, object : HazardsLoadedListener {
            override fun onHazardsLoaded(hazardsList: ArrayList<Hazard>) {
                // Only hazards that match the environment chosen in the creation data are kept.
                val hazards = filterHazards(encounterCreationDataMonsters.environment, hazardsList)
                encounterCreationDataMonsters.hazards = hazards
                // Generation runs inside the callback, so the hazard view updates only after
                // loading finishes. Until then the encounter keeps its previous hazard.
                generateHazardForEncounter(wrapper, currentEncounter, encounterCreationDataMonsters)
            }
        })
    } else {
        // Reached when there is no creation data, so the stored hazard is just shown, or when its
        // hazards are already loaded.
        generateHazardForEncounter(wrapper, currentEncounter, encounterCreationDataMonsters)
    }
}

fun generateHazardForEncounter(wrapper: ConstraintLayout, currentEncounter: Encounter, encounterCreationDataMonsters: EncounterCreationDataMonster?) {
    //after choosing environment and having hazards, we can check to generate a Hazard
    if (encounterCreationDataMonsters != null) {
        // The new pick overwrites the encounter's previous hazard, so each call with creation data
        // rerolls it.
        val hazard = generateHazard(encounterCreationDataMonsters.hazards)
        currentEncounter.hazard = hazard
    }
    val hazard = currentEncounter.hazard
    // GONE, rather than INVISIBLE, also removes the view's space from the layout when there is no
    // hazard.
    val hazardVisibility = if (hazard != null) View.VISIBLE else View.GONE
    wrapper.findViewById<FoldableDescriptionView>(R.id.generated_hazard).visibility = hazardVisibility

    if (hazard != null) {
        //setup view
        wrapper.findViewById<FoldableDescriptionView>(R.id.generated_hazard).title = wrapper.context.getString(R.string.hazard_title) + " " + hazard.name
        wrapper.findViewById<FoldableDescriptionView>(R.id.generated_hazard).subtitle = hazard.placement
        // Each call replaces the earlier click listener, so the detail screen always opens the
        // hazard that is shown at the moment.
        wrapper.findViewById<FoldableDescriptionView>(R.id.generated_hazard).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val startIntent = Intent(wrapper.context, HazardDetailActivity::class.java)
                startIntent.putExtra("hazard data", hazard)
                wrapper.context.startActivity(startIntent)
            }
        })
    }
}
