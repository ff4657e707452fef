package com.ixritro.encountergenerator.view

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Row of TraitAdderAdapter: the adapter looks its views up through itemView.
 */
class TraitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
