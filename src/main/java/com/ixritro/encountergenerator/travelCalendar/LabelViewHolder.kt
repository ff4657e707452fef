/*
 * Fills a section-label row in the travel calendar with a name and icon for the day's environment
 * key. It attaches no click handling.
 */
package com.ixritro.encountergenerator.travelCalendar

import android.support.v7.widget.RecyclerView
import android.view.View
import com.ixritro.encountergenerator.data.TravelDay
import com.ixritro.encountergenerator.utils.environmentKeyToDrawableInt
import com.ixritro.encountergenerator.utils.environmentKeyToName
import com.ixritro.slang.extensions.image
import kotlinx.android.synthetic.main.row_travel_label.view.*

class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun populate(day: TravelDay) {
        // Only the first letter of the resolved environment name is capitalised.
        itemView.travel_label_text.text = environmentKeyToName(itemView.context, day.environment).capitalize()
        itemView.travel_label_image.image(environmentKeyToDrawableInt(itemView.context, day.environment))
    }
}
