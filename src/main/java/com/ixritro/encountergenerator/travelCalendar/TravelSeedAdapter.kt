/*
 * Lists travel seeds followed by one trailing row that is always present. Each seed row is bound
 * with its scene, its position and the seed listener, and the final row receives the seed count.
 */
package com.ixritro.encountergenerator.travelCalendar

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.TravelScene
import com.ixritro.slang.extensions.inflate

class TravelSeedAdapter(val dataSet: List<TravelScene>, private val externalListener: TravelSeedListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val LAST = 0
    val CONTENT = 1

    // One extra row after the seeds for the trailing empty holder
    override fun getItemCount() = dataSet.size+1

    override fun getItemViewType(position: Int): Int {
        // The condition reduces to position == dataSet.size. With 3 seeds, positions 0–2 are
        // CONTENT and position 3 is LAST. With no seeds, the only row, position 0, is LAST.
        return if (position+1 == dataSet.size+1) LAST else CONTENT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == CONTENT)
            TravelSeedViewHolder(parent.inflate(R.layout.row_travel_seed))
        else EmptyHolder(parent.inflate(R.layout.row_empty))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Any holder that is not a seed holder is cast to EmptyHolder, which is the one built for
        // LAST.
        if (holder is TravelSeedViewHolder) holder.populate(dataSet[position], position, externalListener)
        else (holder as EmptyHolder).populate(dataSet.size)
    }
}
