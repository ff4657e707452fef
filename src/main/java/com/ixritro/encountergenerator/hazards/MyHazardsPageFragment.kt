/*
 * Shows the user's saved hazards as a sortable, fast-scrolling list with a create button.
 * populate() shows a spinner, reads the hazards JSON off the UI thread through AsyncLoadJson and
 * loadMyHazards, then hides the spinner and hands the parsed, sorted array to setupInterface,
 * which builds a fresh HazardsAdapter. Tapping a row opens the detail screen, and the create
 * button starts NewHazardActivity with a new Hazard. A returned CODE_HAZARD_RESULT or a call to
 * resumeListener reruns populate(), so populate() must only run while the fragment has a view.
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
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixritro.encountergenerator.CODE_HAZARD_RESULT
import com.l4digital.fastscroll.FastScrollRecyclerView
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Hazard
import com.ixritro.encountergenerator.utils.AsyncLoadJson
import com.ixritro.encountergenerator.utils.ResumeListener
import com.ixritro.encountergenerator.utils.generateNewId
import com.ixritro.encountergenerator.utils.loadMyHazards
import com.ixritro.encountergenerator.utils.sortHazardsJsonArray
import org.json.JSONArray

class MyHazardsPageFragment : Fragment(), HazardsAdapter.HazardClickListener {

    lateinit var rv_hazards: FastScrollRecyclerView
    lateinit var layoutManager: LinearLayoutManager
    var hazardsAdapter: HazardsAdapter? = null

    /**
     * Lets outside code ask for a reload, for example after hazards change elsewhere; it simply
     * reruns populate().
     */
    val resumeListener: ResumeListener = object: ResumeListener {
        override fun onListenerResume() {
            populate()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_library_withempty, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rv_hazards = this.view!!.findViewById(R.id.rv_monsters_library_withempty)
        layoutManager = LinearLayoutManager(context)

        val btn_new = this.view!!.findViewById<Button>(R.id.btn_library_create)
        btn_new.text = getString(R.string.create_hazard)

        // The first load is started here, after both the list view and the layout manager are set,
        // because setupInterface reads them.
        populate()
    }

    fun populate() {
        // Skips the reload when the fragment is detached, since loading needs a context.
        val ctx = context?: return
        val progressBar = view!!.findViewById<ProgressBar>(R.id.monsters_library_loader)
        progressBar.visibility = View.VISIBLE
        AsyncLoadJson(ctx, { ctx -> loadMyHazards(ctx) },
                { jsonResult ->
                    // The page may have been left while loading; then there is no view to fill.
                    view ?: return@AsyncLoadJson
                    TransitionManager.beginDelayedTransition(view!!.findViewById<RelativeLayout>(R.id.rl_monsters_library))
                    view!!.findViewById<ProgressBar>(R.id.monsters_library_loader).visibility = View.GONE
                    val empty = view!!.findViewById<TextView>(R.id.empty_library_message)
                    // A blank result means no hazards are saved, so the empty-library message is
                    // shown over the list.
                    if (jsonResult.isBlank()) {
                        empty.visibility = View.VISIBLE
                    } else {
                        empty.visibility = View.GONE
                    }
                    // An empty string is turned into an empty array, so the list is still reset to
                    // show no rows.
                    setupInterface(if (jsonResult.isEmpty()) JSONArray() else JSONArray(jsonResult))
                }
        )
    }

    private fun setupInterface(hazards: JSONArray){

        val btn_new = view!!.findViewById<Button>(R.id.btn_library_create)
        // Setting the listener again on each reload replaces the earlier one instead of adding a
        // second one.
        btn_new.setOnClickListener {
            val newIntent = Intent(context, NewHazardActivity::class.java)
            newIntent.putExtra("hazard data", Hazard(generateNewId()))

            // the list is reloaded when this request code comes back
            startActivityForResult(newIntent, CODE_HAZARD_RESULT)
        }

        rv_hazards.setBackgroundColor(ContextCompat.getColor(rv_hazards.context, R.color.colorPrimaryDark))
        rv_hazards.run {
            setHasFixedSize(true)
            layoutManager = this@MyHazardsPageFragment.layoutManager
            // The list is sorted before a new adapter is built, so each reload shows the current
            // data in order rather than updating the old adapter.
            adapter = HazardsAdapter(sortHazardsJsonArray(hazards), this@MyHazardsPageFragment)
            hazardsAdapter = adapter as HazardsAdapter
        }
    }


    override fun onHazardClick(position: Int, hazard: Hazard) {
        startActivity(Intent(context, HazardDetailActivity::class.java)
                .putExtra("hazard data", hazard)
        )
    }

    /**
     * Any result for this request code reloads the list, whether the new hazard was saved or the
     * screen was cancelled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == CODE_HAZARD_RESULT){
            populate()
        }
    }
}
