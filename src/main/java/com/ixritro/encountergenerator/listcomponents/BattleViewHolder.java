/*
 * Holds the views of one battle row. They are found once when the row is created, so each bind
 * reaches them through public final fields.
 */
package com.ixritro.encountergenerator.listcomponents;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixritro.encountergenerator.R;

public class BattleViewHolder extends RecyclerView.ViewHolder {
    public final ImageView fighterImage;
    public final TextView tvLvlHeader;
    public final TextView challenge;
    public final TextView challengeLabel;
    public final TextView fighterName;
    public final LinearLayout ll_item_main;
    public final LinearLayout ll_initiative_wrap;
    public final LinearLayout ll_item_conditions;


    /**
     * Every lookup expects the ids of the item_battlefield_constr layout; a view built from
     * another layout would leave these fields null.
     */
    public BattleViewHolder(View listItem) {
        super(listItem);

        challengeLabel = listItem.findViewById(R.id.tv_challenge_label);
        tvLvlHeader = listItem.findViewById(R.id.tv_item_lvlheader);
        challenge = listItem.findViewById(R.id.tv_monster_challenge);
        fighterName = listItem.findViewById(R.id.tv_battlefield_name);
        fighterImage = listItem.findViewById(R.id.iv_monster_image);
        ll_item_main = listItem.findViewById(R.id.ll_item_main);
        ll_initiative_wrap = listItem.findViewById(R.id.ll_initiative_wrap);
        ll_item_conditions = listItem.findViewById(R.id.ll_item_conditions);

    }

    /**
     * Returns the text as shown, which for a grouped creature includes the count prefix, e.g. "3x
     * Goblin" rather than "Goblin".
     */
    public String getName() {
        return fighterName.getText().toString();
    }
}
