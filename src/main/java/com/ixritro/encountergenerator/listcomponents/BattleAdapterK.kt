/*
 * Binds a mutable list of Creature entries into RecyclerView rows that show a count-prefixed name
 * tinted by a shared faction value, a portrait and a challenge rating. Each bind sends row clicks,
 * with the bound position and creature, to the injected CreatureClickListener. When a creature has
 * no usable image URL, the portrait comes from an asynchronous searchWikiForImage call whose
 * result is written back onto the creature, so later binds load it straight through Glide. The
 * context field is filled in onCreateViewHolder, so populateItem and glideLoad depend on at least
 * one row having been created first. swapDataset replaces the list contents in place and redraws
 * everything.
 */
package com.ixritro.encountergenerator.listcomponents

import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Creature
import com.ixritro.encountergenerator.utils.CreatureClickListener
import com.ixritro.encountergenerator.utils.VolleyCallback
import com.ixritro.encountergenerator.utils.getColorAccentByFaction
import com.ixritro.encountergenerator.utils.searchWikiForImage

class BattleAdapterK(val mCreaturesList: MutableList<Creature>, val externalClickListener: CreatureClickListener) : RecyclerView.Adapter<BattleAdapterK.BattleViewHolder>() {

    /**
     * Faction code passed to getColorAccentByFaction for every row's name; a change only shows on
     * rows bound afterwards.
     */
    var faction = 1
    /**
     * Set from the parent in each onCreateViewHolder; reading it before any row exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BattleViewHolder {
        context = parent.context
        val view: View = LayoutInflater.from(context).inflate(R.layout.item_battlefield_constr, parent, false)
        return BattleViewHolder(view)
    }

    override fun onBindViewHolder(holder: BattleViewHolder, position: Int) {
        val creature = mCreaturesList[position]
        // The listener is replaced on every bind, so a recycled row reports the position and
        // creature of its latest bind, not an earlier one.
        holder.itemView.setOnClickListener {
            externalClickListener.onCreatureClicked(position, creature)
        }
        populateItem(holder, creature)
    }

    override fun getItemCount(): Int = mCreaturesList.size

    private fun populateItem(holder: BattleViewHolder, creature: Creature) {

        //Name
        val numberSymbol = if (creature.numberOfCreatures <= 1) {
            ""
        } else "${creature.numberOfCreatures}x "
        // A count above one adds a prefix: 3 goblins show as "3x Goblin", while a count of 0 or 1
        // shows just "Goblin".
        holder.itemView.findViewById<TextView>(R.id.tv_item_name).text = "$numberSymbol${creature.name}"
        colorNameByfaction(holder, faction)


        //Portrait
        // The row is tagged with its creature so a late lookup paints only the row still showing it.
        holder.itemView.tag = creature
        // Null, empty and the literal text "null" all count as no image and start a lookup by
        // creature name; any other value is loaded as it is.
        when (creature.imageUrl == null ||
                creature.imageUrl!!.isEmpty() ||
                creature.imageUrl == "null") {
            true -> {
                // The lookup answers later; with null and 0 passed as holder and position, the
                // callbacks work from the captured holder and creature instead of their own
                // arguments.
                searchWikiForImage(holder.itemView.context, creature.name, object : VolleyCallback<RecyclerView.ViewHolder> {
                    override fun onVolleyError(result: String, position: Int, viewHolder: RecyclerView.ViewHolder?) {
                        // An empty string makes glideLoad fall back to the placeholder image.
                        if (holder.itemView.tag === creature) glideLoad(holder.itemView.findViewById(R.id.iv_item_portrait), "")
                    }

                    override fun onVolleySuccess(result: String, position: Int, viewHolder: RecyclerView.ViewHolder?) {
                        // Storing the found URL on the creature lets the next bind skip the
                        // lookup, even if this row has since been reused for another creature.
                        creature.imageUrl = result
                        if (holder.itemView.tag === creature) glideLoad(holder.itemView.findViewById(R.id.iv_item_portrait), result)
                    }

                }, null, 0)
            }
            false -> glideLoad(holder.itemView.findViewById(R.id.iv_item_portrait), creature.imageUrl!!)
        }
        //Challenge Rating
        holder.itemView.findViewById<TextView>(R.id.tv_challenge).text = creature.challengeRating

    }


    /**
     * Loads the placeholder for a blank string or any string containing "null", and a cropped
     * remote image for anything else.
     */
    private fun glideLoad(imageView: ImageView, urlString: String) {
        val uri = Uri.parse(urlString)
        if (urlString.isBlank() or urlString.contains("null")) {
            // The placeholder gets 24px of padding; because rows are recycled, the remote branch
            // has to reset the padding to zero.
            imageView.setPadding(24, 24, 24, 24)
            Glide
                    .with(context)
                    .load(R.mipmap.evil)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
        } else {
            imageView.setPadding(0, 0, 0, 0)
            // CenterCrop runs before RoundedCorners(6), so the corners are rounded on the bitmap
            // after it has been cropped.
            Glide
                    .with(imageView.context)
                    .load(uri)
                    .apply(RequestOptions()
                            .transform(MultiTransformation(CenterCrop(), RoundedCorners(6))))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
        }
    }

    private fun colorNameByfaction(holder: BattleViewHolder, factionInt: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_item_name)
                .setTextColor(getColorAccentByFaction(context, factionInt))
    }

    /**
     * Clears and refills the list object given to the constructor, so a caller holding that list
     * sees the new contents; notifyDataSetChanged then rebinds every visible row.
     */
    fun swapDataset(dataset: ArrayList<Creature>) {
        mCreaturesList.clear()
        mCreaturesList.addAll(dataset)
        notifyDataSetChanged()
    }

    class BattleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Returns the text as displayed, including any count prefix such as "3x ".
         */
        fun getName(): String {
            return itemView.findViewById<TextView>(R.id.tv_item_name).text.toString()
        }
    }
}
