/*
 * Binds a travel day that holds an encounter to a calendar row. It sets the title and description,
 * the day number, and a difficulty label coloured by the creatures' attitude. Tapping the row
 * reports the day to the listener, and tapping the image reports the encounter. The image comes
 * from the first creature's stored URL, or from an asynchronous wiki search whose result is cached
 * on that creature.
 */
package com.ixritro.encountergenerator.travelCalendar

import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.TravelDay
import com.ixritro.encountergenerator.utils.VolleyCallback
import com.ixritro.encountergenerator.utils.attitudeToFaction
import com.ixritro.encountergenerator.utils.evalAttitude
import com.ixritro.encountergenerator.utils.getColorByFaction
import com.ixritro.encountergenerator.utils.searchWikiForImage
import com.ixritro.slang.extensions.image
import kotlinx.android.synthetic.main.row_travel_encounter.view.*

class EncounterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    // Precondition: day.encounter must be non-null and hold at least one creature. The adapter
    // uses this holder only for days with an encounter, and creatures[0] throws on an empty list.
    fun populate(day: TravelDay, externalListener: TravelCalendarAdapter.TravelCalendarListener) {
        itemView.travel_encounter_wrapper.setOnClickListener { externalListener.onDayClick(day) }
        itemView.travel_encounter_summary.text = day.title
        itemView.travel_encounter_description.text = day.description

        itemView.travel_encounter_image.setOnClickListener {
            // The encounter is read again at click time. If it is null by then, the tap does
            // nothing.
            val encounter = day.encounter
            if (encounter != null) externalListener.onEncounterClick(encounter)
        }

        val encounter = day.encounter!!
        // The first creature's image stands for the whole encounter
        val mainCreature = encounter.creatures[0]
        // An empty URL starts a wiki lookup. A successful result is stored on the creature, so
        // later binds load it directly. The row is tagged with the creature, so a late result
        // paints only the row still showing it.
        itemView.tag = mainCreature
        if (mainCreature.imageUrl.isEmpty()) {
            searchWikiForImage(itemView.context, mainCreature.name, object : VolleyCallback<RecyclerView.ViewHolder> {
                override fun onVolleySuccess(result: String, position: Int, holder: RecyclerView.ViewHolder?) {
                    // The URL is stored before the tag check, so even a row that has moved on to
                    // another day still caches the result for later binds.
                    mainCreature.imageUrl = result
                    if (itemView.tag === mainCreature) itemView.travel_encounter_image.image(Uri.parse(result), default_resource = R.drawable.battle_bg)
                }

                override fun onVolleyError(result: String, position: Int, holder: RecyclerView.ViewHolder?) {
                    if (itemView.tag === mainCreature) itemView.travel_encounter_image.image(R.drawable.battle_bg)
                }
            }, null, 0)
        } else itemView.travel_encounter_image.image(Uri.parse(mainCreature.imageUrl))

        // For example, day 4 shows the day string followed by " 4".
        itemView.travel_encounter_daytext.text = itemView.context.getString(R.string.day) + " " + day.dayNumber
        day.encounter?.let {
            val eval = evalAttitude(itemView.context, it.creatures)
            // A null difficulty gives an empty title, but the colour is still set from the
            // attitude.
            val difficulty = it.difficulty?.capitalize() ?: ""
            itemView.travel_encounter_titletext.text = difficulty
            // The attitude computed from all creatures is mapped to a faction, and that faction
            // picks the text colour.
            itemView.travel_encounter_titletext.setTextColor(getColorByFaction(itemView.context, attitudeToFaction(itemView.context, eval)))
        }
    }
}
