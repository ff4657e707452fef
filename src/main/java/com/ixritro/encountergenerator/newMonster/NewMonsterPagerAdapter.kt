/*
 * Holds the five pages of the monster editor, all built at once around the same monster object,
 * and maps pager positions to them and to their tab titles. The activity calls startMonsterSave
 * before each save, which gives a blank id a new one and then has the general and image pages
 * write into that monster. instantiateItem keeps the general and image fields pointing at the
 * pages the pager really shows.
 */
package com.ixritro.encountergenerator.newMonster

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.ViewGroup

import com.ixritro.encountergenerator.NEWMON_PAGE_NUMBER
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.utils.generateNewId

class NewMonsterPagerAdapter(fm: FragmentManager, val monster: Monster) : FragmentStatePagerAdapter(fm) {

    private var general = NewGeneralPageFragment.newInstance(monster)
    private val traits = NewTraitsPageFragment.newInstance(monster)
    private val actions = NewActionsPageFragment.newInstance(monster)
    private val legend = NewLegendPageFragment.newInstance(monster)
    private var image = NewImagePageFragment.newInstance(monster)

    fun startMonsterSave() {
        // A monster with a blank id gets a new id here, so one saved through this path never has a
        // blank id.
        if (monster.id.isBlank()) {
            monster.id = generateNewId()
        }
        // Only these two pages get a saveMonster call. Traits, actions and legend get none.
        general.saveMonster(monster)
        image.saveMonster(monster)
    }

    // After a restore the pager shows the pages the system re-created, so those are the ones saved.
    override fun instantiateItem(container: ViewGroup, position: Int): Any = super.instantiateItem(container, position).also {
        if (it is NewGeneralPageFragment) general = it else if (it is NewImagePageFragment) image = it
    }

    /**
     * Positions 0 to 3 map to their own pages, and any other position returns the image page.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> general
            1 -> traits
            2 -> actions
            3 -> legend
            else -> image
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> "General"
            1 -> "Traits"
            2 -> "Actions"
            3 -> "Legend."
            else -> "Image"
        }
    }

    override fun getCount(): Int {
        return NEWMON_PAGE_NUMBER
    }
}
