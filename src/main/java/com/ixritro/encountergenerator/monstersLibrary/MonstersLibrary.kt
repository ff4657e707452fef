/*
 * Shows the monster library as a tabbed pager with a base page and a my-monsters page, plus a
 * filter panel and an action-bar search box. Sorting and filtering are always sent to both pages
 * together, so the two tabs stay in the same order and show matching filters. The name query comes
 * from the search view and the type from the spinner, and every change re-runs startFiltering with
 * both values. The pager adapter is created in onCreate, before any of these listeners can fire or
 * onResume runs.
 */
package com.ixritro.encountergenerator.monstersLibrary

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.transition.TransitionManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.utils.MonsterField
import com.ixritro.encountergenerator.utils.getArray
import com.ixritro.slang.extensions.defaultPrefs
import com.ixritro.slang.extensions.delayed
import com.ixritro.slang.extensions.start
import com.ixritro.slang.extensions.string
import kotlinx.android.synthetic.main.activity_library.*

class MonstersLibrary : AppCompatActivity() {

    private var searchView: SearchView? = null
    // Set in onCreate and read by every filter, sort and resume path afterwards.
    private lateinit var pagerAdapter: MonsterLibraryPagerAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        pagerAdapter = MonsterLibraryPagerAdapter(supportFragmentManager, baseContext)
        library_pager.adapter = pagerAdapter
        // Creates one tab per pager page, titled from the pager adapter.
        library_tablayout.setupWithViewPager(library_pager)
        setupFilters()
    }

    private fun setupFilters() {
        fab_monster_library.setOnClickListener {
            // Animates the show/hide of the four filter views inside library_wrapper.
            TransitionManager.beginDelayedTransition(library_wrapper)
            // All filter views follow the visibility of the sort label
            val visibility = if (sortby_label.visibility == View.GONE) View.VISIBLE else View.GONE
            // For example, if the label is GONE, all four views become VISIBLE; otherwise all four
            // are hidden.
            sortby_label.visibility = visibility
            sortby_rg.visibility = visibility
            type_label.visibility = visibility
            sortby_type.visibility = visibility
        }

        // Main RadioGroup Listener
        sortby_rg.setOnCheckedChangeListener { _, id ->
            val field = when (id) {
                // Any checked id other than sortby_name falls back to sorting by CR.
                R.id.sortby_name -> MonsterField.NAME
                else -> MonsterField.CR
            }
            // Each page's adapter is nullable, so a page whose adapter does not exist yet is
            // skipped and not re-sorted.
            pagerAdapter.basepage().monstersAdapter?.orderBy(field)
            pagerAdapter.myMonsters().monstersAdapter?.orderBy(field)
        }

        // Type Spinner Listener
        sortby_type.adapter = ArrayAdapter(sortby_type.context, android.R.layout.simple_spinner_item, getArray(sortby_type.context, R.array.monster_types)).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        sortby_type.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // searchView stays null until the options menu is created, so a type change before
            // then filters with an empty name query.
            override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) = startFiltering((searchView?.query ?: "").toString(), sortby_type.selectedItem.toString())
            override fun onNothingSelected(parent: AdapterView<*>?) = startFiltering((searchView?.query ?: "").toString(), sortby_type.selectedItem.toString())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_monsterlibrary, menu)
        val manager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        (menu.findItem(R.id.action_search).actionView as SearchView).apply {
            // Links the search box to this activity's searchable configuration through its
            // componentName.
            setSearchableInfo(manager.getSearchableInfo(componentName))
            maxWidth = Integer.MAX_VALUE
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    startFiltering(query, sortby_type.selectedItem.toString())
                    // Returning false leaves the submit to the SearchView's default handling after
                    // filtering.
                    return false
                }

                override fun onQueryTextChange(query: String): Boolean {
                    // Filters on every keystroke, so the list follows the typed text live.
                    startFiltering(query, sortby_type.selectedItem.toString())
                    return false
                }
            })
        }.also { searchView = it }

        (menu.findItem(R.id.action_library_share).actionView).apply {
            // Tapping the share action's view opens the LibraryHelp screen.
            setOnClickListener { Intent(this@MonstersLibrary, LibraryHelp::class.java).start(this@MonstersLibrary) }
            showTutorial(this)
        }
        return true
    }

    private fun showTutorial(shareActionView: View) {
        // The tutorial preference defaults to true, so the tap target is shown when the key has
        // never been stored.
        if (defaultPrefs().getBoolean(string(R.string.key_tutorial_library), true)) {
            delayed(300L) {
                TapTargetView.showFor(this,
                        TapTarget.forView(shareActionView,
                                string(R.string.community_content),
                                string(R.string.additional_sources))
                                .outerCircleColor(R.color.white)
                                .targetCircleColor(R.color.colorAccent)
                                .descriptionTextSize(16)
                                .titleTextSize(22))
            }
            // The flag is cleared at once, before the delayed tap target appears, so later menu
            // creations skip the tutorial.
            defaultPrefs().edit().putBoolean(string(R.string.key_tutorial_library), false).apply()
        }
    }

    private fun startFiltering(nameSearch: String, typeSearch: String) {
        // The same name and type pair is applied to both pages.
        pagerAdapter.basepage().filter(nameSearch, typeSearch)
        pagerAdapter.myMonsters().filter(nameSearch, typeSearch)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from LibraryHelp, and notifies the
        // my-monsters page's resume listener.
        pagerAdapter.myMonsters().resumeListener.onListenerResume()
    }

    override fun onBackPressed() {
        // Back navigation reports RESULT_OK to the calling activity.
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
            when (item.itemId) {
                // Returns true so the home (up) press counts as handled after finishing the
                // activity.
                android.R.id.home -> true.also { finish() }
                R.id.action_library_share -> {
                    // Opens LibraryHelp and then returns the default handling result.
                    startActivity(Intent(this, LibraryHelp::class.java))
                    super.onOptionsItemSelected(item)
                }
                else -> super.onOptionsItemSelected(item)
            }
}
