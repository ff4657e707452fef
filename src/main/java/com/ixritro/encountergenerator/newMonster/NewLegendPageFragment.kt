package com.ixritro.encountergenerator.newMonster

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Blueprint2
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.view.TraitAdderView
import com.ixritro.encountergenerator.utils.requireView

class NewLegendPageFragment : Fragment() {
	/**
	 * Set by newInstance, or from the activity when the view of a re-created page is made.
	 */
	lateinit var monsterOnlyRead: Monster
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate( R.layout.fragment_newmon_legend, container, false )
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// A page the system re-created after a restore takes the activity's monster.
		if (!::monsterOnlyRead.isInitialized) monsterOnlyRead = (requireActivity() as NewMonsterActivity).monster
		val legendsAdder = requireView().findViewById<TraitAdderView>( R.id.newmon_adder_legends )
		// The adder gets the monster's own legendary actions list, not a copy.
		legendsAdder.data = monsterOnlyRead.legendaryActions as MutableList<Blueprint2>
	}
	
	companion object {
		fun newInstance(monster: Monster) = NewLegendPageFragment().apply { this.monsterOnlyRead = monster }
	}
}
