/*
 * Shows the built-in monster library as a fast-scroll list. Once the view exists, an async loader
 * runs with the hosting activity. When it hands back a JSON array, the fragment builds a
 * MonstersAdapter over it, sets up the list and hides the progress spinner. Tapping a row opens
 * MonsterSheet for that monster. The filter method works only after loading has set an adapter.
 */
package com.ixritro.encountergenerator.monstersLibrary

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
import com.ixritro.encountergenerator.MonsterSheet
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.utils.AsyncJsonListener
import com.ixritro.encountergenerator.utils.AsyncLoadMonstersLibrary

import org.json.JSONArray

class BaseMonstersPageFragment : Fragment(), MonstersAdapter.MonsterClickListener {
    /**
     * Stays null until the loader's JSON result has arrived and initRecyclerView has run.
     */
    var monstersAdapter: MonstersAdapter? = null
    lateinit var layoutManager: LinearLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_library, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts here rather than in onCreateView, so the view already exists when the
        // listener later looks up the list and loader.
        startLoadLibraries()
    }

    private fun startLoadLibraries() {
        AsyncLoadMonstersLibrary(object : AsyncJsonListener{
            override fun onJsonReady(result: JSONArray) {
                initRecyclerView(result)
            }
        }).execute(activity)
    }

    private fun initRecyclerView(monsters: JSONArray) {
        // Skips set-up if the fragment has lost its context by the time the JSON arrives.
        if (context != null) {
            monstersAdapter = MonstersAdapter(this, monsters)
            val monsterRecyclerView = view!!.findViewById<FastScrollRecyclerView>(R.id.rv_monsters_library)
            val context = monsterRecyclerView.context
            monsterRecyclerView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
            monsterRecyclerView.setHasFixedSize(true)
            monsterRecyclerView.layoutManager = LinearLayoutManager(monsterRecyclerView.context)
            monsterRecyclerView.adapter = monstersAdapter
            // Animates the list's appearance together with the loader being hidden on the next
            // line.
            TransitionManager.beginDelayedTransition(view!!.findViewById<FastScrollRecyclerView>(R.id.rv_monsters_library))
            val loader = view!!.findViewById<ProgressBar>(R.id.monsters_library_loader)
            loader.visibility = View.GONE
        }
    }

    override fun onMonsterClick(clickedItemIndex: Int, monster: Monster) {
        val toItem = Intent(context, MonsterSheet::class.java)
        // MonsterSheet receives the tapped Monster as an extra under this key.
        toItem.putExtra("monster data", monster)
        startActivity(toItem)
    }

    /**
     * Both keys default to string resources, so calling filter() with no arguments sends the
     * default name key and the "any" type key.
     */
    fun filter(nameSearch: String = getString(R.string.searchkey_name),
               typeSearch: String = getString(R.string.searchkey_any)) {
        val monsterRecyclerView = view!!.findViewById<FastScrollRecyclerView>(R.id.rv_monsters_library)

        // Before loading finishes the list has no adapter, so a call made then is silently
        // ignored.
        if (monsterRecyclerView.adapter != null){
            val filter = (monsterRecyclerView.adapter as MonstersAdapter).filter
            // The adapter's filter takes the name and type keys joined by '|'
            filter?.filter("$nameSearch|$typeSearch")
        }
    }
}
