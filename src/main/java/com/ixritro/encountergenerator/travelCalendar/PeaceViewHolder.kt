package com.ixritro.encountergenerator.travelCalendar

import android.support.v7.widget.RecyclerView
import android.view.View
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.TravelDay
import kotlinx.android.synthetic.main.row_travel_peaceful.view.*

class PeaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    // Peaceful rows have no encounter image. Clicking anywhere on the row reports the day.
    fun populate(day: TravelDay, externalListener: TravelCalendarAdapter.TravelCalendarListener) {
        val holder = itemView
        holder.travel_peace_wrapper.setOnClickListener { externalListener.onDayClick(day) }
        // Uses the same "day N" format as encounter rows.
        holder.travel_peace_daytext.text = holder.context.getString(R.string.day) + " " + day.dayNumber
        holder.travel_peace_summary.text = day.title
        holder.travel_peace_description.text = day.description
    }
}
