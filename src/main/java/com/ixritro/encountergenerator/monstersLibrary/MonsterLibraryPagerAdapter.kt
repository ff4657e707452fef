/*
 * Feeds the two library tabs to a ViewPager: the base monsters at position 0 and the user's own
 * monsters at position 1. The host reaches these fragments through basepage and myMonsters, for
 * example to call filter. Because instantiateItem overwrites each slot with the fragment the
 * FragmentManager hands back, those accessors point at the live fragment after a restore.
 */
package com.ixritro.encountergenerator.monstersLibrary

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

import com.ixritro.encountergenerator.R

class MonsterLibraryPagerAdapter(fm: FragmentManager, val context: Context) : FragmentPagerAdapter(fm) {
    private val frags = arrayOf<Fragment>(BaseMonstersPageFragment(), MyMonstersPageFragment())

    fun basepage(): BaseMonstersPageFragment{
        // The index is fixed by the order of frags, so reordering that array breaks these casts.
        return frags[0] as BaseMonstersPageFragment
    }

    fun myMonsters(): MyMonstersPageFragment {
        return frags[1] as MyMonstersPageFragment
    }

    override fun getItem(position: Int): Fragment {
        return frags[position]
    }

    override fun getCount(): Int {
        return frags.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> context.getString(R.string.basic_monsters)
            1 -> context.getString(R.string.custom_monsters)
            else -> context.getString(R.string.basic_monsters)
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Keep the fragment the pager actually uses, which may be a restored instance
        frags[position] = super.instantiateItem(container, position) as Fragment
        return frags[position]
    }
}
