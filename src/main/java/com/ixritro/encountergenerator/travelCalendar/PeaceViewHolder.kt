/*
 * Binds a travel day without an encounter to a peaceful row, showing the day number, title and
 * description. Tapping the row reports the day to the listener.
 */
package com.ixritro.encountergenerator.travelCalendar

import android.support.v7.widget.RecyclerView
import android.view.View
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.TravelDay
import kotlinx.android.synthetic.main.row_travel_peaceful.view.*

class PeaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun populate(day: TravelDay, externalListener: TravelCalendarAdapter.TravelCalendarListener) {
        itemView.travel_peace_wrapper.setOnClickListener { externalListener.onDayClick(day) }
        // The localized day word and the number are joined with a single space, for example the
        // day string followed by " 2".
        itemView.travel_peace_daytext.text = itemView.context.getString(R.string.day) + " " + day.dayNumber
        itemView.travel_peace_summary.text = day.title
        itemView.travel_peace_description.text = day.description
    }
}
