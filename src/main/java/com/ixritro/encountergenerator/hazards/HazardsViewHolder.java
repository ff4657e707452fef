/*
 * Holds the name and tier text views of one hazard row, found once at inflation so that binding in
 * HazardsAdapterJ only sets their text.
 */
package com.ixritro.encountergenerator.hazards;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixritro.encountergenerator.R;

public class HazardsViewHolder extends RecyclerView.ViewHolder {
    TextView hazardName;
    TextView hazardTier;

    public HazardsViewHolder(View listItem) {
        super(listItem);
        hazardName = listItem.findViewById(R.id.tv_hazard_name);
        hazardTier = listItem.findViewById(R.id.tv_hazard_tier);
    }
}
