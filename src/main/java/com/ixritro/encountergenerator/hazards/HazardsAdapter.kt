/*
 * Shows a searchable, sortable list of hazards parsed from a JSON array, acting as a RecyclerView
 * adapter, a fast-scroll section indexer and a Filterable source. The full list in dataset stays
 * fixed, while filteredDataset is what the list shows and what both the fast scroller and click
 * handling index into. A query runs through getFilter and then publishResults, which reorders the
 * matches by the current sortOrder. orderBy changes that order for the visible list, and later
 * filter results keep it too.
 */
package com.ixritro.encountergenerator.hazards

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import com.l4digital.fastscroll.FastScroller
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Hazard
import com.ixritro.encountergenerator.utils.MonsterField
import com.ixritro.encountergenerator.utils.hazardsJsonToList
import com.ixritro.encountergenerator.utils.orderHazardList
import org.json.JSONArray

class HazardsAdapter(jsonHazards: JSONArray, private val hazardClickListener: HazardClickListener) : RecyclerView.Adapter<HazardsViewHolder>(), FastScroller.SectionIndexer, Filterable {
    /**
     * The fast-scroll bubble shows the first character of the name at this position in the visible
     * list, so "Hidden Pit" gives "H"; a hazard with an empty name would fail here.
     */
    override fun getSectionText(position: Int): String {
        return filteredDataset[position].name.get(0).toString()
    }

    /**
     * Holds every parsed hazard and is never replaced, so clearing the query can always bring back
     * the whole list.
     */
    private val dataset: ArrayList<Hazard> = hazardsJsonToList(jsonHazards)
    /**
     * Starts as the same list object as dataset, so before any filtering or sorting the whole
     * parsed list is shown.
     */
    private var filteredDataset: ArrayList<Hazard> = dataset
    /**
     * Applied after each filter pass and by orderBy, so results keep the order chosen last.
     */
    private var sortOrder = MonsterField.NAME
    private lateinit var context: Context


    interface HazardClickListener {
        fun onHazardClick(position: Int, hazard: Hazard)
    }

    override fun getItemCount(): Int {
        return filteredDataset.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HazardsViewHolder {
        // Stored for later use but only set here, so it must not be read before the first view
        // holder is created.
        context = parent.context
        val layoutInflater: LayoutInflater = LayoutInflater.from(context)
        val itemView: View = layoutInflater.inflate(R.layout.item_hazards_library_constr, parent, false)
        return HazardsViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: HazardsViewHolder, position: Int) {
        val hazard = filteredDataset[position]
        // The listener captures the position and hazard from this bind, so a click reports the row
        // as it was when bound.
        holder.itemView.setOnClickListener { hazardClickListener.onHazardClick(position, hazard) }
        holder.hazardName.text = hazard.name
        holder.hazardTier.text = hazard.rarity
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val query: String = charSequence.toString()

                // An empty query returns the full dataset itself rather than a copy of it.
                val filteredList = if (query.isEmpty()) {
                    dataset
                } else {
                    val hazardFilteredList = ArrayList<Hazard>()
                    for (hazard in dataset) {
                        // Matching ignores case and finds the query anywhere in the name, so "pit"
                        // matches "Hidden Pit".
                        if (hazard.name.toLowerCase().contains(query.toLowerCase())) {
                            hazardFilteredList.add(hazard)
                        }
                    }
                    hazardFilteredList
                }

                val filterResults = FilterResults()
                filterResults.values = filteredList
                filterResults.count = filteredList.size
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Results are ordered only when they are published, so the row order always
                // follows sortOrder.
                filteredDataset = orderHazardList(filterResults.values as ArrayList<Hazard>, sortOrder)
                notifyDataSetChanged()
            }
        }
    }

    fun orderBy(order: MonsterField) {
        sortOrder = order
        // Reorders only the list now on screen; the next filter result is ordered again from
        // dataset.
        filteredDataset = orderHazardList(filteredDataset, sortOrder)
        notifyDataSetChanged()
    }

}
