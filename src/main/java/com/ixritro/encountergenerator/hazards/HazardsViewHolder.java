package com.ixritro.encountergenerator.hazards;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixritro.encountergenerator.R;

/**
 * Looks up a hazard row's name and tier views once per holder, so binding only sets their text.
 */
public class HazardsViewHolder extends RecyclerView.ViewHolder {
    TextView hazardName;
    TextView hazardTier;

    public HazardsViewHolder(View editItemView) {
        super(editItemView);
        hazardName = editItemView.findViewById(R.id.tv_hazard_name);
        hazardTier = editItemView.findViewById(R.id.tv_hazard_tier);
    }
}
