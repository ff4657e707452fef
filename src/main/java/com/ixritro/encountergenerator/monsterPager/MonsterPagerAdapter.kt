/*
 * Supplies the pages of a monster's detail pager: three fixed pages, plus a fourth legendary page
 * only when the monster has legendary actions. getCount, getItem and getPageTitle all use the same
 * position order, so a page added to one must be added to the others at the same index.
 */
package com.ixritro.encountergenerator.monsterPager

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Monster

class MonsterPagerAdapter(
    fm: FragmentManager?,
    val monster: Monster,
    val context: Context
) : FragmentStatePagerAdapter(fm) {

    val PAGE_NUMBER = 3 // this doesn't include legendary

    /**
     * The pager calls this when it needs a page to be created, and position 3 is only requested
     * when getCount returns 4.
     */
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> return AbilitiesPageFragment.newInstance(monster)
            1 -> return QualitiesPageFragment.newInstance(monster)
            2 -> return ActionsPageFragment.newInstance(monster)
            3 -> return LegendaryPageFragment.newInstance(monster)

            else -> return AbilitiesPageFragment.newInstance(monster)
        }
    }

    override fun getCount(): Int {
        return when (monster.legendaryActions.isEmpty()) {
            true -> PAGE_NUMBER
            false -> PAGE_NUMBER + 1
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> return context.getString(R.string.abilities)
            1 -> return context.getString(R.string.traits)
            2 -> return context.getString(R.string.actions)
            3 -> return context.getString(R.string.legend_label)

            else -> return "ToDo"
        }
    }

}
