/*
 * Adapts a list of travel days to three row kinds: labels, encounter days and peaceful days.
 * getItemViewType picks the kind from each day's fields, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills the holder by its class. Day and encounter taps go to the
 * listener supplied by the caller.
 */
package com.ixritro.encountergenerator.travelCalendar

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Encounter
import com.ixritro.encountergenerator.data.TravelDay
import com.ixritro.slang.extensions.inflate

class TravelCalendarAdapter(val dataSet: List<TravelDay>, val externalListener: TravelCalendarListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These three values must stay distinct and match between getItemViewType and
     * onCreateViewHolder.
     */
    val PEACEFUL = 0
    val ENCOUNTER = 1
    val LABEL = 2

    override fun getItemViewType(position: Int): Int {
        // An empty list defers to the base adapter's view type.
        if (dataSet.isEmpty()) return super.getItemViewType(position)
        val item = dataSet[position]
        // The label check comes first, so a label day that also carries an encounter still shows
        // as a label. Otherwise a non-null encounter gives ENCOUNTER.
        return if (item.isLabel) LABEL else if (item.encounter != null) ENCOUNTER else PEACEFUL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LABEL -> LabelViewHolder(parent.inflate(R.layout.row_travel_label))
            ENCOUNTER -> EncounterViewHolder(parent.inflate(R.layout.row_travel_encounter))
            else -> PeaceViewHolder(parent.inflate(R.layout.row_travel_peaceful))
        }
    }

    override fun getItemCount() = dataSet.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSet[position]
        // Binding dispatches on the holder's class rather than the view type. A holder of any
        // other class is left unbound.
        when (holder) {
            is LabelViewHolder -> holder.populate(item)
            is EncounterViewHolder -> holder.populate(item, externalListener)
            is PeaceViewHolder -> holder.populate(item, externalListener)
        }
    }

    interface TravelCalendarListener {
        fun onDayClick(day: TravelDay)
        fun onEncounterClick(encounter: Encounter)
    }
}
