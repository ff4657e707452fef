/*
 * Shows a list of Creature objects as battle rows. Each row has a name with a count prefix, a
 * portrait loaded through Glide and a challenge rating. The adapter works directly on the list
 * passed to its constructor, so swapDataset and swapCollectionItems change the caller's list too,
 * and getDataset returns that same list. Row taps go to a listener held in a static field. The
 * context saved when a row view is created is later used to colour names.
 */
package com.ixritro.encountergenerator.listcomponents;

import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.ixritro.encountergenerator.R;
import com.ixritro.encountergenerator.data.Creature;
import com.ixritro.encountergenerator.utils.UtilsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BattleAdapter extends RecyclerView.Adapter<BattleViewHolder>{

    /**
     * Static, so it is shared by every BattleAdapter: building a new adapter replaces the listener
     * that rows of an older one call.
     */
    static CreatureClickListener externalClickListener;
    /**
     * The caller's list itself, not a copy; each edit below also shows in the caller's reference.
     */
    private ArrayList<Creature> mCreaturesList;
    public AlertDialog shownDialog;
    private Context context;
    private int groupID = -1;
    private int activeCreaturePosition;


    public interface CreatureClickListener{
            void onCreatureClicked(int position, Creature creature);
    }

    public BattleAdapter (ArrayList<Creature> battleList, CreatureClickListener listener) {
        this.mCreaturesList = battleList;
        externalClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return mCreaturesList.size();
    }

    @Override
    public BattleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for colorNameByfaction; a holder is created before it is bound, so this is set
        // before any row is populated.
        context = parent.getContext();
        View listItem = LayoutInflater.from(context).inflate(R.layout.item_battlefield_constr, parent, false);
        return new BattleViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(BattleViewHolder holder, int position) {
        Creature currentCreature = mCreaturesList.get(position);
        // The position is read at click time, so a row moved without a rebind reports where it is now.
        holder.itemView.setOnClickListener(v -> externalClickListener.onCreatureClicked(holder.getAdapterPosition(), currentCreature));
        populateItem(holder, currentCreature);
    }

    private void populateItem(BattleViewHolder holder, Creature creature) {

        int numberOfCreatures = creature.getNumberOfCreatures();
        String creatureIDFormat = "";
        // A count of 1 or less shows the bare name; 3 gives "3x Goblin", the same form
        // pairFromName splits back into name and count.
        if (numberOfCreatures > 1) {
            creatureIDFormat = numberOfCreatures + "x ";
        }

        holder.fighterName.setText(creatureIDFormat + creature.getName());

        /* Color name Procedure */
        colorNameByfaction(holder, 1);

        String imageUrl = creature.getImageUrl();
        // A literal "null" text is treated like a missing URL: no load is started and a recycled
        // row drops the previous creature's portrait for the layout's own image.
        if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null")) { //refactor this condition
            glideLoad(holder.fighterImage, imageUrl);
        } else {
            Glide.with(holder.fighterImage.getContext()).clear(holder.fighterImage);
            holder.fighterImage.setImageResource(R.mipmap.evil);
        }

        holder.challenge.setText(creature.getChallengeRating());

    }


    private void glideLoad(ImageView imageView, String url) {
        // Clearing padding lets the cropped, rounded image reach the view's edges.
        imageView.setPadding(0, 0, 0, 0);
        Uri imageUri = Uri.parse(url);
        // The placeholder shows while loading; the image is center-cropped first, then given
        // 6-pixel rounded corners, and fades in over the placeholder.
        Glide.with(imageView.getContext())
                .load(imageUri)
                .apply(new RequestOptions()
                        .placeholder(R.mipmap.evil)
                        .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(6)))
                )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    private void colorNameByfaction(BattleViewHolder holder, int factionId) {
        int color = UtilsKt.getColorAccentByFaction(context, factionId);
        holder.fighterName.setTextColor(color);
    }



    /**
     * Dataset Adapter Procedures
     */
    /*
     * Replaces the list content with the content of another list
     * */
    public void swapDataset(ArrayList<Creature> newList) {
        // newList must be a different list from the adapter's own, since clearing first would
        // leave nothing to copy back.
        mCreaturesList.clear();
        mCreaturesList.addAll(newList);
        notifyDataSetChanged();
    }

    /*
     * Interchanges the elements into the same list
     * */
    public void swapCollectionItems(int oldPos, int newPos) {
        // For neighbouring positions, exchanging two items equals moving one, which is what
        // notifyItemMoved reports to the view.
        Collections.swap(mCreaturesList, oldPos, newPos);
        notifyItemMoved(oldPos, newPos);
    }

    /**
     * Returns the live backing list, so edits through it change the adapter's data but redraw
     * nothing until a notify call.
     */
    public List<Creature> getDataset(){
        return mCreaturesList;
    }
}
