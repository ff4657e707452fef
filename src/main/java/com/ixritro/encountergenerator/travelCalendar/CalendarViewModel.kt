/*
 * Keeps a travel calendar's state: the seed of travel scenes, the travel list built from it, and
 * the monster and hazard pools for encounters. addTravelDays expands scenes into numbered days and
 * rolls each new day for an encounter. Encounters are generated through AsyncGenerateEncounter
 * with a hazard attached, and the changed days are reported through a callback. Label rows marking
 * environment changes live in the same travel list. Saving and seed removal strip those labels
 * before touching real days, and each seed removal autosaves the adventure as JSON.
 */
package com.ixritro.encountergenerator.travelCalendar

import android.app.Activity
import android.arch.lifecycle.ViewModel
import android.content.Context
import android.support.design.widget.Snackbar
import android.support.v4.util.Pair
import android.widget.FrameLayout

import com.google.gson.GsonBuilder
import com.ixritro.encountergenerator.CODE_REQUEST_WRITE_STORAGE
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Adventure
import com.ixritro.encountergenerator.data.Creature
import com.ixritro.encountergenerator.data.Encounter
import com.ixritro.encountergenerator.data.EncounterCreationDataMonster
import com.ixritro.encountergenerator.data.Hazard
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.data.MonstersDbUtilities
import com.ixritro.encountergenerator.data.TravelDay
import com.ixritro.encountergenerator.data.TravelScene
import com.ixritro.encountergenerator.utils.AsyncGenerateEncounter
import com.ixritro.encountergenerator.utils.AsyncWriteFileOnStorage
import com.ixritro.encountergenerator.utils.EncounterDifficulty
import com.ixritro.encountergenerator.utils.EncounterGeneratedListener
import com.ixritro.encountergenerator.utils.HazardsLoadedListener
import com.ixritro.encountergenerator.utils.filterByEnvironment
import com.ixritro.encountergenerator.utils.filterHazards
import com.ixritro.encountergenerator.utils.generateHazard
import com.ixritro.encountergenerator.utils.loadHazardLibraries
import com.ixritro.encountergenerator.utils.roll
import com.ixritro.slang.extensions.checkPermissions
import com.ixritro.slang.extensions.string

import java.util.concurrent.atomic.AtomicInteger

class CalendarViewModel : ViewModel(){


    /**
     * Never filled in this class; it must hold the monsters before addTravelDays runs, since each
     * encounter draws from it filtered by environment.
     */
    var allMonsters: MutableList<Monster> = ArrayList()
    var allHazards: MutableList<Hazard> = ArrayList()
    var travelSeed: MutableList<TravelScene> = ArrayList()
    var travelSeedAdditions: MutableList<TravelScene> = ArrayList()
    /**
     * Mixes real days and label rows; addLabels and removeSeed expect real days to be numbered 1,
     * 2, 3 in list order.
     */
    val travel: MutableList<TravelDay> = ArrayList()

    /**
     * Add days to the Travel object, depending on what you provide in the seed as input.
     * For every day a random number is checked to see if it has an encounter.
     */
    fun addTravelDays(context: Context, startDayIndex : Int, seed : List<TravelScene>, onDoneListener: (List<TravelDay>) -> Unit) {
        // Days are numbered consecutively after startDayIndex: with startDayIndex 4 and scenes of
        // 2 and 3 days, the new days are numbered 5 through 9.
        var dayIndex = startDayIndex
        val firstNewDay = travel.size
        seed.forEach { scene ->
            (0 until scene.daysOfTravel).forEach {
                dayIndex += 1
                travel.add(TravelDay(dayIndex, environment = scene.environment, heroesNumber = scene.partyNumber, heroesLevel = scene.partyLvl))
            }
        }


        //generate random encounters
        var waitCounter = AtomicInteger(0)
        // Receives only the days that got an encounter, in the order their generation completed;
        // this is the list onDoneListener gets.
        val modifiedTravel = ArrayList<TravelDay>()
        // Only the days added by this call are rolled; earlier days keep their encounters.
        (firstNewDay until travel.size).forEach { index ->
            val day = travel[index]
            val randomResult = roll(100)
            val chanceToEncounter = roll(20, 30, 1)

            // An encounter happens when the percentile roll does not exceed the separately rolled
            // chance threshold.
            if (randomResult <= chanceToEncounter) {
                //there's an encounter on this day.

                //count pending generations, so onDoneListener is called only once all of them are completed
                waitCounter.incrementAndGet()
                generateTravelEncounter(context, day, object: EncounterGeneratedListener{
                    override fun onEncounterReady(result: Encounter) {
                        waitCounter.decrementAndGet()
                        day.encounter = result
                        modifiedTravel.add(day)
                        // The completion that brings the pending count to zero reports the whole
                        // batch.
                        if (waitCounter.get() == 0) {
                            onDoneListener(modifiedTravel)
                        }
                    }
                })
            } else if (index == travel.size - 1 && waitCounter.get() == 0) {
                // Reached on the last new day only when that day has no encounter and nothing is
                // pending, so a batch without encounters still reports, with an empty list.
                onDoneListener(modifiedTravel)
            }
        }
    }

    private fun generateTravelEncounter(context: Context, travelDay : TravelDay, listener: EncounterGeneratedListener) {
        val heroesNumber = travelDay.heroesNumber
        val heroesLevel = travelDay.heroesLevel

        //first: populate hazard database. If already loaded, skip this step
        if (allHazards.isEmpty()) {
            loadHazardLibraries(context, object : HazardsLoadedListener {
                override fun onHazardsLoaded(hazardsList: ArrayList<Hazard>) {
                    // Replacing the empty list means later calls find it filled and skip loading.
                    allHazards = hazardsList;
                    startEncounterGeneration(context, travelDay, heroesNumber, heroesLevel, listener)
                }
            })
        } else {
            startEncounterGeneration(context, travelDay, heroesNumber, heroesLevel, listener)
        }
    }

    private fun startEncounterGeneration(context: Context, travelDay: TravelDay, heroesNumber: Int, heroesLevel: Int, listener: EncounterGeneratedListener) {
        //generate hazard and encounter separately and attach the hazard to the encounter
        val encounterData = EncounterCreationDataMonster(filterByEnvironment(allMonsters, travelDay.environment), heroesNumber, heroesLevel, travelDay.environment, filterHazards(travelDay.environment, allHazards))
        AsyncGenerateEncounter(context, encounterData, EncounterDifficulty.RANDOM, object : EncounterGeneratedListener {
            override fun onEncounterReady(result: Encounter) {
                // The hazard comes from the same environment-filtered hazards and is attached
                // before the caller's listener sees the encounter.
                result.hazard = generateHazard(encounterData.hazards)
                listener.onEncounterReady(result)
            }
        })
    }

    fun autosave(activity : Activity, showMessage : Boolean = true) {
        if (activity.checkPermissions(CODE_REQUEST_WRITE_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Strips label rows so only real days are saved; the returned list is travel itself.
            val data = removeLabels()
            val seed = ArrayList<TravelScene>()
            seed.addAll(this.travelSeed)
            val adventure = Adventure(data, seed)
            val gson = GsonBuilder().setPrettyPrinting().create()
            // Serialized before addLabels below puts labels back into the same list, so the JSON
            // holds no label rows.
            val dataToSave = gson.toJson(adventure)

            val savedListener = object : MonstersDbUtilities.AsyncTaskCompletedListener {
                // The result argument is ignored; completion only triggers the optional message.
                override fun onMonstersReady(result: List<Pair<String, Array<Creature>>>?) {
                    if (showMessage) {
                        Snackbar.make(activity.findViewById<FrameLayout>(R.id.travel_calendar_root), activity.string(R.string.adventure_autosave), Snackbar.LENGTH_SHORT).show()
                    }
                }
            }

            AsyncWriteFileOnStorage("adventureAutosave.json", dataToSave, savedListener)
            // Restores the labels removed above; when the permission check fails this is skipped
            // and travel stays without labels.
            addLabels()
        } else {
            Snackbar.make(activity.findViewById<FrameLayout>(R.id.travel_calendar_root), activity.string(R.string.error_nosave_permission), Snackbar.LENGTH_LONG).show()

        }
    }

    /**
     * Add labels marking areas in the travel
     */
    fun addLabels(){
        //first, remove any previous labels
        removeLabels()

        // Labels are gathered first and inserted afterwards, so insertions do not disturb the scan
        // over travel.
        val labels = ArrayList<TravelDay>()
        travel.forEachIndexed { i, day ->
            if (i == 0) {
                val label = TravelDay(i, environment = day.environment, isLabel = true)
                labels.add(label)
            } else {
                val prevDay = travel[i - 1]
                if (day.environment != prevDay.environment) {
                    val label = TravelDay(day.dayNumber, environment = day.environment, isLabel = true)
                    labels.add(label)
                }
            }
        }

        labels.forEachIndexed { index, day ->
            val elementBackShift = index - 1
            val addAtPosition = if (elementBackShift >= 0) elementBackShift else 0
            // The first label (number 0) goes to position 0. Each later label goes to dayNumber +
            // index - 1, which is the day's position shifted by the labels already inserted.
            // Example: days 1 to 5 in environments A, A, B, B, C give labels 0, 3 and 5, inserted
            // at positions 0, 3 and 6, just before days 1, 3 and 5.
            travel.add(day.dayNumber + addAtPosition, day)
        }
    }

    /**
     * Remove labels marking areas in the travel
     */
    private fun removeLabels(): List<TravelDay>{
        // Refilled in place because travel is a val and autosave keeps using the returned
        // reference.
        val plainTravel = travel.filter { !it.isLabel }
        travel.clear()
        travel.addAll(plainTravel)
        return travel
    }

    fun removeSeed(activity: Activity, removePosition : Int) {
        removeLabels()

        //first, scan through elements to match
            if (travel.isNotEmpty()) {
                // Sums the day counts of the scenes before the removed one. Example: seeds of 3, 2
                // and 4 days with removePosition 1 give startDay 3, so days 4 and 5 are removed.
                var startDay = 0
                (0 until removePosition).forEach {
                    startDay += travelSeed[it].daysOfTravel
                }

                (0 until travelSeed[removePosition].daysOfTravel).forEach {
                    val currentDay = startDay + it + 1
                    val dayPosition = travel.indexOfFirst { it.dayNumber == currentDay }
                    if (dayPosition >= 0) {
                        travel.removeAt(dayPosition)
                    }
                }

                // Renumbers the remaining days 1 to n so later removals and addLabels can map
                // numbers to positions.
                travel.forEachIndexed { index, travelDay ->  travelDay.dayNumber = index + 1  }
            }
        // Runs even when travel is empty; removePosition must be a valid seed index or this
        // throws.
        travelSeed.removeAt(removePosition)

        //On every change, autosave
        autosave(activity = activity, showMessage = false)
    }
}
