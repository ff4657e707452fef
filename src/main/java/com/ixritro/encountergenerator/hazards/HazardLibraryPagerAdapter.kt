/*
 * Supplies the two hazard library pages to a view pager: the built-in list at position 0 and the
 * custom list at position 1. instantiateItem swaps each array slot for the fragment the
 * FragmentManager actually returns, which may be a restored instance. That keeps the basepage and
 * myHazardsPageFragment accessors pointing at the fragments on screen.
 */
package com.ixritro.encountergenerator.hazards

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.ViewGroup

import com.ixritro.encountergenerator.R

class HazardLibraryPagerAdapter(fm: FragmentManager, val context: Context) : FragmentStatePagerAdapter(fm) {

    private val frags = arrayOf<Fragment>(BaseHazardsPageFragment(), MyHazardsPageFragment())

    fun basepage(): BaseHazardsPageFragment { return frags[0] as BaseHazardsPageFragment }
    fun myHazardsPageFragment(): MyHazardsPageFragment { return frags[1] as MyHazardsPageFragment }

    override fun getItem(position: Int): Fragment {
        return frags[position]
    }

    override fun getCount(): Int {
        return frags.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Any position other than 1 gets the built-in title.
        return when(position) {
            0 -> context.getString(R.string.basic_hazards)
            1 -> context.getString(R.string.custom_hazards)
            else -> context.getString(R.string.basic_hazards)
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        frags[position] = super.instantiateItem(container, position) as Fragment
        return frags[position]
    }
}
