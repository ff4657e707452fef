/*
 * Binds one travel scene to its row: it shows the environment, days, party size and level as text,
 * and tapping any of them opens a list picker. Each pick writes the chosen index back into the
 * scene. It then calls populate again so the row shows the new value, and reports the position to
 * the listener. The delete button reports only the position.
 */
package com.ixritro.encountergenerator.travelCalendar

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.TravelScene
import com.ixritro.encountergenerator.utils.PickerSelectedListener
import com.ixritro.encountergenerator.utils.environmentKeyToName
import com.ixritro.encountergenerator.utils.getArray
import com.ixritro.encountergenerator.utils.startArrayPicker

class TravelSeedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    // shows the scene and lets the user pick its environment, days, party size and level
    fun populate(scene: TravelScene, position: Int, externalListener: TravelSeedListener) {
        val context = itemView.context
        // The picker for environment lists names built from these keys in the same order, so the
        // picked index looks up the matching key here.
        val environmentKeys = getArray(context, R.array.environments)

        val environment = itemView.findViewById<TextView>(R.id.row_travel_seed_environment)
        val days = itemView.findViewById<TextView>(R.id.row_travel_seed_days)
        val party = itemView.findViewById<TextView>(R.id.row_travel_seed_party)
        val level = itemView.findViewById<TextView>(R.id.row_travel_seed_level)

        environment.text = environmentKeyToName(context, scene.environment)
        days.text = "${scene.daysOfTravel} ${context.getString(R.string.days_of_travel)}"
        party.text = "${scene.partyNumber} ${context.getString(R.string.heroes)}"
        level.text = "${context.getString(R.string.level)} ${scene.partyLvl}"

        environment.setOnClickListener {
            pick(environmentKeys.map { environmentKeyToName(context, it) }, scene, position, externalListener) { index ->
                scene.environment = environmentKeys[index]
            }
        }
        days.setOnClickListener {
            // Picker indices start at zero, so index + 1 maps back to 1..30. Picking "5" gives
            // index 4, and daysOfTravel becomes 5. Party size (1..6) and level (1..20) work the
            // same way.
            pick((1..30).map { it.toString() }, scene, position, externalListener) { index -> scene.daysOfTravel = index + 1 }
        }
        party.setOnClickListener {
            pick((1..6).map { it.toString() }, scene, position, externalListener) { index -> scene.partyNumber = index + 1 }
        }
        level.setOnClickListener {
            pick((1..20).map { it.toString() }, scene, position, externalListener) { index -> scene.partyLvl = index + 1 }
        }

        itemView.findViewById<ImageButton>(R.id.row_travel_seed_delete).setOnClickListener {
            // The position passed in at bind time is the one reported.
            externalListener.onSeedDelete(position)
        }
    }

    private fun pick(values: List<String>, scene: TravelScene, position: Int,
                     externalListener: TravelSeedListener, onPicked: (Int) -> Unit) {
        startArrayPicker(itemView.context, values, object : PickerSelectedListener {
            override fun onPickerSelection(value: String, index: Int) {
                onPicked(index)
                // This rebinds the same views: the texts refresh, and each click listener is
                // replaced rather than added.
                populate(scene, position, externalListener)
                externalListener.onSeedChanged(position)
            }
        })
    }
}
