/*
 * Lists monsters parsed from a JSON array, with a fast-scroll section letter per row and a text
 * filter over name and type. The full parsed list stays in dataset. The filter builds a subset of
 * it off the main thread, and publishResults orders that subset by the current sortOrder into
 * filteredDataset. The row count, binding and section letters all read filteredDataset. orderBy
 * changes sortOrder and reorders the shown list at once, and the stored order is applied to every
 * later filter result.
 */
package com.ixritro.encountergenerator.monstersLibrary;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.l4digital.fastscroll.FastScroller;
import com.ixritro.encountergenerator.R;
import com.ixritro.encountergenerator.data.Monster;
import com.ixritro.encountergenerator.utils.MonsterField;
import com.ixritro.encountergenerator.utils.SearchUtilsKt;
import com.ixritro.encountergenerator.utils.UtilsKt;

import java.util.ArrayList;

import org.json.JSONArray;

public class MonstersAdapter extends RecyclerView.Adapter<MonstersViewHolder> implements FastScroller.SectionIndexer, Filterable {

    /**
     * Static, so a newly built adapter replaces the listener for rows of any other instance.
     */
    static MonsterClickListener monsterClickListener;
    private Context context;
    private ArrayList<Monster> dataset;
    private ArrayList<Monster> filteredDataset;
    public JSONArray jsonMonsters;
    private MonsterField sortOrder = MonsterField.NAME;

    public interface MonsterClickListener{
        void onMonsterClick(int position, Monster selectedItem);
    }


    public MonstersAdapter(MonsterClickListener monsterClickListener, JSONArray monstersList) {
        MonstersAdapter.monsterClickListener = monsterClickListener;
        this.jsonMonsters = monstersList;
        dataset = UtilsKt.monstersJsonToList(monstersList);
        // Starts as the very same list as dataset, so until a filter runs the shown rows are every
        // parsed monster.
        filteredDataset = dataset;
    }


    @Override
    public int getItemCount() {
        return filteredDataset.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The filter reads strings through context, even before any row is created.
        context = recyclerView.getContext();
    }

    @Override
    public MonstersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View listItem = LayoutInflater.from(context).inflate(R.layout.item_monster_library_constr, parent, false);
        return new MonstersViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(MonstersViewHolder holder, int position) {
        Monster currentMonster = filteredDataset.get(position);
        holder.itemView.setOnClickListener(v -> monsterClickListener.onMonsterClick(position, currentMonster));
        holder.monsterName.setText(currentMonster.getName());
        String dexBaseScore = currentMonster.getAbilities().getDex();
        // A blank dexterity counts as a score of 0; any other non-numeric text would make parseInt
        // throw.
        if (dexBaseScore.isEmpty()) {
            dexBaseScore = "0";
        }
        int initBonus = UtilsKt.bonusFromStat(Integer.parseInt(dexBaseScore));
        holder.monsterInitBonus.setText(String.valueOf(initBonus));
        holder.monsterChallenge.setText(currentMonster.getChallenge());
    }

    @Override
    public String getSectionText(int position) {
        // The fast scroller's bubble shows the first letter of the name, so each shown monster
        // needs a non-empty name.
        return String.valueOf(filteredDataset.get(position).getName().charAt(0));
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                // The constraint is expected as two non-empty parts joined by a pipe, name first
                // and type second, e.g. "gob|undead".
                String[] splitSearch = charSequence.toString().split("\\|");
                String name = splitSearch[0].toLowerCase();
                String type = splitSearch[1].toLowerCase();

                // The placeholder search keys stand for no constraint on that field and are
                // compared case-insensitively.
                if (name.equalsIgnoreCase(context.getString(R.string.searchkey_name))) {
                    name = "";
                }
                if (type.equalsIgnoreCase(context.getString(R.string.searchkey_any))) {
                    type = "";
                }

                // With no constraints, the full list is shown again. The result stays local here, on
                // the worker thread; publishResults hands it to the list.
                ArrayList<Monster> filtered;
                if (name.isEmpty() && type.isEmpty()) {
                    filtered = dataset;
                }
                else {
                    ArrayList<Monster> tempFilteredList = new ArrayList<>();

                    // A monster is kept only when it passes both the name test and the type test.
                    for (Monster monster : dataset) {
                        boolean nameMatch = SearchUtilsKt.matchMonsterName(monster, name);
                        boolean typeMatch = SearchUtilsKt.matchMonsterType(monster, type);

                        if (nameMatch && typeMatch) {
                            tempFilteredList.add(monster);
                        }
                    }
                    filtered = tempFilteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                filterResults.count = filtered.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                // Runs on the main thread, so the shown list is swapped only here; the stored
                // sortOrder is applied to every result, including the full list.
                filteredDataset = UtilsKt.orderMonsterList((ArrayList<Monster>) results.values, sortOrder);
                notifyDataSetChanged();
            }
        };
    }

    public void orderBy(MonsterField sortBy) {
        sortOrder = sortBy;
        // Reorders only the list currently shown; later filter results pick up the new order
        // through sortOrder.
        filteredDataset = UtilsKt.orderMonsterList(filteredDataset, sortBy);
        notifyDataSetChanged();
    }



}
