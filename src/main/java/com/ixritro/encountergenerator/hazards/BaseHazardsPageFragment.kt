/*
 * Shows the built-in hazard list as one page of the hazard library. Once the view exists, it loads
 * a raw JSON resource on a background task, picking the Portuguese file by locale. The callback
 * sorts the array, hands it to a HazardsAdapter in the fast-scroll list and hides the progress
 * bar. A tap on a row opens HazardDetailActivity with the tapped hazard, which this fragment
 * receives as the adapter's click listener.
 */
package com.ixritro.encountergenerator.hazards

import android.content.Intent
import android.os.Bundle
import android.support.transition.TransitionManager
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.l4digital.fastscroll.FastScrollRecyclerView
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Hazard
import com.ixritro.encountergenerator.utils.AsyncJsonListener
import com.ixritro.encountergenerator.utils.AsyncLoadJsonLibrary
import com.ixritro.encountergenerator.utils.sortHazardsJsonArray

import java.util.Locale

import org.json.JSONArray

class BaseHazardsPageFragment : Fragment(), HazardsAdapter.HazardClickListener {

    lateinit var layoutManager: LinearLayoutManager
    /**
     * Null until the JSON has loaded and the list has been built in initRecyclerView.
     */
    var hazardsAdapter: HazardsAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_library, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts only here, after the view exists, so the callback has list and loader
        // views to look up.
        startLoadLibraries()
    }


    private fun startLoadLibraries() {
        // Case-insensitive substring test on the locale string, so "pt_BR" or "pt" selects the
        // Portuguese file and anything else, such as "en_US", the default one.
        val rawHazards = if(Locale.getDefault().toString().contains("pt", true))
            R.raw.hazards_pt
        else
            R.raw.hazards
        AsyncLoadJsonLibrary(rawHazards, object: AsyncJsonListener{
            override fun onJsonReady(result: JSONArray) {
                initRecyclerView(result)
            }
        }).execute(activity)
    }


    /**
     * This runs from the load callback. If the view is gone by the time the JSON arrives (the page
     * was left or rotated), nothing is set up.
     */
    private fun initRecyclerView(hazards: JSONArray) {
        view ?: return
        val recyclerView = view!!.findViewById<FastScrollRecyclerView>(R.id.rv_monsters_library)
        recyclerView.setBackgroundColor(ContextCompat.getColor(recyclerView.context, R.color.colorPrimaryDark))
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        // The adapter gets the array already sorted by sortHazardsJsonArray, not in file order.
        recyclerView.adapter = HazardsAdapter(sortHazardsJsonArray(hazards), this)
        hazardsAdapter = recyclerView.adapter as HazardsAdapter
        // Registers a delayed transition on the list view, so layout changes within it on the next
        // frame are animated.
        TransitionManager.beginDelayedTransition(view!!.findViewById<FastScrollRecyclerView>(R.id.rv_monsters_library))
        val loader = view!!.findViewById<ProgressBar>(R.id.monsters_library_loader)
        loader.visibility = View.GONE
    }


    override fun onHazardClick(position: Int, hazard: Hazard) {
        val intent = Intent(context, HazardDetailActivity::class.java)
        // HazardDetailActivity reads the hazard back under this same "hazard data" key.
        intent.putExtra("hazard data", hazard)
        startActivity(intent)
    }
}
