/*
 * Binds a mutable list of Blueprint2 to RecyclerView rows, each with a name field, a content field
 * and a delete icon. Edits go straight back into the bound Blueprint2 through
 * setTextChangeWatcher. A delete goes through a confirmation dialog before the item is removed and
 * every row is refreshed, and swapData replaces the list contents in place.
 */
package com.ixritro.encountergenerator.view

import android.content.DialogInterface
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Blueprint2
import com.ixritro.encountergenerator.utils.setTextChangeWatcher

/**
 * The list is held by reference and never copied, so every removal and swap here also changes the
 * caller's list.
 */
class TraitAdderAdapter(val data: MutableList<Blueprint2>) : RecyclerView.Adapter<TraitViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TraitViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(
                        R.layout.row_trait,
                        parent,
                        false)

        return TraitViewHolder(view)
    }

    override fun getItemCount() = data.size

    /**
     * Views are looked up by id on each bind rather than cached in the holder, and the lambdas
     * capture this position's blueprint, so typing updates that object directly.
     */
    override fun onBindViewHolder(holder: TraitViewHolder, position: Int) {
        val blueprint = data[position]
        holder.itemView.findViewById<TextInputEditText>(R.id.row_trait_name_tiet).apply {
            setText(blueprint.name)
            setTextChangeWatcher({ s -> blueprint.name = s }, position)
        }
        holder.itemView.findViewById<TextInputEditText>(R.id.row_trait_content_tiet).apply {
            setText(blueprint.content)
            setTextChangeWatcher({ s -> blueprint.content = s }, position)
        }

        holder.itemView.findViewById<ImageView>(R.id.row_trait_delete).setOnClickListener { _ ->
            AlertDialog.Builder(holder.itemView.context)
                    .setTitle(holder.itemView.context.getString(R.string.ask_delete))
                    .setPositiveButton(
                            holder.itemView.context.getString(android.R.string.ok),
                            DialogInterface.OnClickListener { _, _ ->
                                data.remove(blueprint)
                                // remove drops the first element equal to blueprint, and the full
                                // refresh then rebinds the remaining rows at their new positions.
                                notifyDataSetChanged()
                            }
                    )
                    .setNeutralButton(
                            holder.itemView.context.getString(R.string.cancel),
                            null
                    )
                    .show()
        }
    }

    /**
     * Clears and refills the same list object, because data is a val shared with the caller and
     * cannot be reassigned.
     */
    fun swapData(newData: List<Blueprint2>) {
        data.clear()
        data.addAll(newData)
        notifyDataSetChanged()
    }
}
