/*
 * Shows the user's own monsters as a sorted, filterable list, with a button that opens the monster
 * creator with a new monster. populate shows the loader and starts a background load. Its callback
 * passes the parsed JSON array to setupInterface, which builds a new adapter, attaches the shared
 * layout manager, hides the loader and toggles the empty message. The list is reloaded when the
 * view is created, when the creator returns and whenever resumeListener fires.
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
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixritro.encountergenerator.CODE_MONSTER_CREATOR
import com.l4digital.fastscroll.FastScrollRecyclerView
import com.ixritro.encountergenerator.MonsterSheet
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.newMonster.NewMonsterActivity
import com.ixritro.encountergenerator.utils.AsyncLoadJson
import com.ixritro.encountergenerator.utils.ResumeListener
import com.ixritro.encountergenerator.utils.generateNewId
import com.ixritro.encountergenerator.utils.loadMyMonsters
import com.ixritro.encountergenerator.utils.sortMonstersJsonArray
import com.ixritro.encountergenerator.utils.requireView

import org.json.JSONArray

class MyMonstersPageFragment : Fragment(), MonstersAdapter.MonsterClickListener {
    
    lateinit var rv_monsters: FastScrollRecyclerView
    /**
     * Created once in onViewCreated and attached again by every setupInterface call.
     */
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Null until the first load finishes, then replaced by a new adapter on each reload.
     */
    var monstersAdapter: MonstersAdapter? = null
    
    /**
     * Lets other code trigger a full reload of the list through populate.
     */
    val resumeListener: ResumeListener = object: ResumeListener {
        override fun onListenerResume() {
            populate()
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_library_withempty, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = LinearLayoutManager(context)
        // layoutManager must be set before populate, because setupInterface, reached from the load
        // callback, attaches it and reading the lateinit field unset would throw.
        populate()
    }
    
    /**
     * Shows the loader and loads the user's own monsters in the background,
     * then builds the list from the loaded JSON.
     */
    fun populate() {
        // With no context nothing is loaded and the loader is left as it is.
        if (context != null) {
            val spinner: ProgressBar = requireView().findViewById(R.id.monsters_library_loader)
            spinner.visibility = View.VISIBLE
            // An empty result becomes an empty array, which later shows the empty message; any
            // other text is parsed as a JSON array, and text that is not one makes the JSONArray
            // constructor throw.
            AsyncLoadJson(context!!, ::loadMyMonsters) {jsonResult: String ->
                setupInterface(when{
                    jsonResult.isEmpty() -> JSONArray()
                    else -> JSONArray(jsonResult)
                })
            }
        }
    }
    
    /**
     * Having loaded the monsters, sets up the create button and the sorted list,
     * hides the loader and shows the empty message when there are no monsters.
     */
    private fun setupInterface(result: JSONArray){
        // The load callback can arrive after the fragment is detached or its view is gone, so
        // nothing is touched then.
        if (context == null || view == null) return
    
        // Set again on every load, replacing the previous listener; each click makes a Monster
        // with a freshly generated id.
        requireView().findViewById<Button>(R.id.btn_library_create).setOnClickListener{
            // CODE_MONSTER_CREATOR must match the check in onActivityResult so the list reloads after
            // creation.
            startActivityForResult(
                    Intent(context, NewMonsterActivity::class.java)
                            .apply {
                                this.putExtra("monster data", Monster(generateNewId() ) )
                            },
                    CODE_MONSTER_CREATOR)
        }
    
        // Each load builds a fresh adapter over the sorted array, so the previous adapter and its
        // contents are dropped.
        monstersAdapter = MonstersAdapter(this, sortMonstersJsonArray(result))
        val rv_monsters = requireView().findViewById<FastScrollRecyclerView>(R.id.rv_monsters_library_withempty)
        rv_monsters.setBackgroundColor(ContextCompat.getColor(requireContext(),
                                                              R.color.colorPrimaryDark))
        rv_monsters.setHasFixedSize(true)
        rv_monsters.layoutManager = layoutManager
        rv_monsters.adapter = monstersAdapter
        // Must come before the visibility changes below so that hiding the loader and toggling the
        // message are animated.
        TransitionManager.beginDelayedTransition(requireView().findViewById<RelativeLayout>(
                R.id.rl_monsters_library))
        requireView().findViewById<ProgressBar>(R.id.monsters_library_loader).visibility = View.GONE
        // For example, with 0 monsters the message shows; with 3 it is hidden.
        requireView().findViewById<TextView>(R.id.empty_library_message).visibility =
                if( result.length() > 0 ) View.GONE else View.VISIBLE
    }
    
    /**
     * Starts the monster details viewer for the monster selected.
     */
    override fun onMonsterClick(clickedItemIndex: Int, monster: Monster) {
        startActivity(Intent(context, MonsterSheet::class.java).putExtra("monster data", monster))
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads whatever the result code, so a cancelled creation also reloads the list.
        if( requestCode == CODE_MONSTER_CREATOR){
            populate()
        }
    }
    
    /**
     * Name and type are joined into one "name|type" string for the adapter's filter; for example,
     * searching "goblin" with the default type sends "goblin|" followed by the any-type key.
     * Before the first load there is no adapter and nothing happens.
     */
    fun filter( nameSearch: String = getString(R.string.searchkey_name),
                typeSearch: String = getString(R.string.searchkey_any) ){
        val rv_monsters = requireView().findViewById<FastScrollRecyclerView>(R.id.rv_monsters_library_withempty)
        rv_monsters.adapter?.let{
            (it as MonstersAdapter).filter?.filter( "$nameSearch|$typeSearch" )}
    }
}
