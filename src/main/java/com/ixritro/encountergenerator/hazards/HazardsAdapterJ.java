/*
 * Shows hazards in a RecyclerView with fast-scroll section letters and a name filter. The
 * constructor turns the JSON array into Hazard objects once; dataset keeps the full list and
 * filteredDataset the list on screen, which starts as the same object. The filter searches dataset
 * and publishResults swaps filteredDataset and redraws, while count, binding and section text all
 * read filteredDataset. Clicks go to a listener kept in a static field.
 */
package com.ixritro.encountergenerator.hazards;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.l4digital.fastscroll.FastScroller;
import com.ixritro.encountergenerator.R;
import com.ixritro.encountergenerator.data.Hazard;
import com.ixritro.encountergenerator.utils.UtilsKt;

import java.util.ArrayList;

import org.json.JSONArray;

public class HazardsAdapterJ extends RecyclerView.Adapter<HazardsViewHolder> implements FastScroller.SectionIndexer, Filterable {
        public JSONArray jsonHazards;
    private ArrayList<Hazard> dataset;
    private ArrayList<Hazard> filteredDataset;
    private Context context;
    /**
     * Static, so each new adapter replaces the listener that every instance calls.
     */
    static HazardClickListener hazardClickListener;

    public HazardsAdapterJ(HazardClickListener hazardClickListener, JSONArray jsonHazards) {
        this.hazardClickListener = hazardClickListener;
        this.jsonHazards = jsonHazards;
        // Both fields share one list, so an empty query restores the full list without copying.
        this.dataset = this.filteredDataset = UtilsKt.hazardsJsonToList(jsonHazards);
    }

    @Override
    public int getItemCount() {
        return filteredDataset.size();
    }


    @Override
    public HazardsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.item_hazards_library_constr, parent, false);
        return new HazardsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HazardsViewHolder holder, int position) {
        final Hazard hazard = filteredDataset.get(position);
        // position is the index in the filtered list at bind time, not in dataset.
        holder.itemView.setOnClickListener(v -> hazardClickListener.onHazardClick(position, hazard));
        holder.hazardName.setText(hazard.getName());
        holder.hazardTier.setText(hazard.getRarity());
    }

    public static interface HazardClickListener {
        void onHazardClick(int position, Hazard hazard);
    }

    @Override
    public String getSectionText(int position) {
        // Takes the first character of the name, so names must be non-empty; "Pit Trap" gives "P".
        return String.valueOf(filteredDataset.get(position).getName().charAt(0));
    }
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                ArrayList<Hazard> filteredList;
                // An empty query shows everything.
                if (charString.isEmpty()) {
                    filteredList = dataset;
                } else {
                    filteredList = new ArrayList<>();
                    for (Hazard hazard : dataset) {
                        //Filter by name only
                        if (hazard.getName() != null && hazard.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(hazard);
                        }
                    }
                }
                // This runs off the UI thread, so the field is assigned only in publishResults, from
                // these values.
                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                filterResults.count = filteredList.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Cast back from the Object that performFiltering stored.
                filteredDataset = (ArrayList<Hazard>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

}
