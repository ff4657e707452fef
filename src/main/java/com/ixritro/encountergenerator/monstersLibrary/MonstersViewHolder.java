/*
 * Caches the three text views of a monster library row (name, initiative bonus and challenge), so
 * MonstersAdapter can fill them on each bind without searching the layout again.
 */
package com.ixritro.encountergenerator.monstersLibrary;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixritro.encountergenerator.R;

public class MonstersViewHolder extends RecyclerView.ViewHolder {
    TextView monsterName;
    TextView monsterInitBonus;
    TextView monsterChallenge;

    public MonstersViewHolder(View listItem) {
        super(listItem);
        monsterName = listItem.findViewById(R.id.tv_monster_name);
        monsterInitBonus = listItem.findViewById(R.id.tv_monster_initbonus);
        monsterChallenge = listItem.findViewById(R.id.tv_monster_challenge);
    }
}
