/*
 * Hosts two pages of hazard lists in a ViewPager with tabs, and applies the same sort and search
 * to both. A floating button shows or hides the sort controls, and picking a radio option reorders
 * each page's adapter by name or by the CR field. Each query change and each submit in the toolbar
 * SearchView is sent to both page adapters' filters. A page whose adapter is still null is skipped
 * on both paths. On resume, the second page is told to refresh through its resume listener.
 */
package com.ixritro.encountergenerator.hazards

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.support.transition.TransitionManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.utils.MonsterField
import kotlinx.android.synthetic.main.activity_library.*

class HazardsLibrary : AppCompatActivity() {
    private var searchView: SearchView? = null

    // Built lazily on first access, which happens in onCreate when the pager is given its adapter,
    // so both page accessors are ready after that.
    val hazardsLibraryPagerAdapter by lazy {
        HazardLibraryPagerAdapter(supportFragmentManager, baseContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        library_pager.adapter = hazardsLibraryPagerAdapter
        library_tablayout.setupWithViewPager(library_pager)
        // The second sort option is labelled as tier on this screen but still sorts by
        // MonsterField.CR.
        sortby_challenge.text = getString(R.string.Tier)
        setupFilters()
    }

    private fun setupFilters() {
        fab_monster_library.setOnClickListener {
            TransitionManager.beginDelayedTransition(library_wrapper)
            // The label and the radio group share one visibility value, so they always appear and
            // disappear together.
            val newVisibility = if (sortby_label.visibility == View.GONE) View.VISIBLE else View.GONE

            sortby_label.visibility = newVisibility
            sortby_rg.visibility = newVisibility
        }

        sortby_rg.setOnCheckedChangeListener { _, checkedId ->
            val order = if (checkedId == R.id.sortby_name) MonsterField.NAME else MonsterField.CR
            // Both pages are reordered so the two tabs stay consistent; the ?. skips a page whose
            // list adapter does not exist yet.
            hazardsLibraryPagerAdapter.basepage().hazardsAdapter?.orderBy(order)
            hazardsLibraryPagerAdapter.myHazardsPageFragment().hazardsAdapter?.orderBy(order)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_hazardslibrary, menu)
        // Associate searchable configuration with the SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        searchView = menu.findItem(R.id.action_search).actionView as SearchView

        searchView!!.apply {
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            // Removes the default width cap so the expanded search field can span the toolbar.
            maxWidth = Integer.MAX_VALUE
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    hazardsLibraryPagerAdapter.basepage().hazardsAdapter?.filter?.filter(query)
                    hazardsLibraryPagerAdapter.myHazardsPageFragment().hazardsAdapter?.filter?.filter(query)
                    // Returning false leaves the SearchView's default handling of the submitted
                    // query in place.
                    return false
                }

                // Filtering on every keystroke updates both lists as the user types, not only on
                // submit.
                override fun onQueryTextChange(query: String): Boolean {
                    hazardsLibraryPagerAdapter.basepage().hazardsAdapter?.filter?.filter(query)
                    hazardsLibraryPagerAdapter.myHazardsPageFragment().hazardsAdapter?.filter?.filter(query)
                    return false
                }
            })
        }


        return true
    }

    override fun onResume() {
        super.onResume()
        // Lets the second page refresh its list each time the activity returns to the foreground.
        hazardsLibraryPagerAdapter.myHazardsPageFragment().resumeListener.onListenerResume()
    }

    override fun onBackPressed() {
        // The result has to be set before super finishes the activity, or the caller would not
        // receive RESULT_OK.
        setResult(RESULT_OK)
        super.onBackPressed()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The home button finishes without setting a result, unlike the back button.
                finish()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }
}
