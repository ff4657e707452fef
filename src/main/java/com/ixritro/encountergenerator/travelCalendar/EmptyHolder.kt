/*
 * A RecyclerView holder for the empty-state row. populate marks its text invisible when the
 * dataset has items and visible when the size is zero or less.
 */
package com.ixritro.encountergenerator.travelCalendar

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.ixritro.encountergenerator.R
import com.ixritro.slang.extensions.invisible
import com.ixritro.slang.extensions.visible

class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    fun populate(datasetSize: Int) {

        val text = itemView.findViewById<TextView>(R.id.row_empty_text)

        if (datasetSize > 0) {
            text.invisible()
        } else {
            text.visible()
        }
    }
}
