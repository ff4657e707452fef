/*
 * Page of the monster creator that hands the monster's actions and reactions lists to two trait
 * adder views. The monster comes from newInstance, or from NewMonsterActivity when the system
 * re-created the page.
 */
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

class NewActionsPageFragment : Fragment() {
	/**
	 * Set by newInstance, or from the activity in onViewCreated when the system re-created the
	 * fragment.
	 */
	lateinit var monsterOnlyRead: Monster
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate( R.layout.fragment_newmon_actions, container, false )
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// A page the system re-created after a restore takes the activity's monster.
		if (!::monsterOnlyRead.isInitialized) monsterOnlyRead = (requireActivity() as NewMonsterActivity).monster
		val actionsAdder = requireView().findViewById<TraitAdderView>( R.id.newmon_adder_actions )
		// A cast does not copy, so the adder works on the monster's own list and its edits change
		// the monster's actions directly; the same holds for reactions below.
		actionsAdder.data = monsterOnlyRead.actions as MutableList<Blueprint2>
		val reactionsAdder = requireView().findViewById<TraitAdderView>( R.id.newmon_adder_reactions )
		reactionsAdder.data = monsterOnlyRead.reactions as MutableList<Blueprint2>
	}
	
	companion object {
		/**
		 * Sets the monster before the view exists, so onViewCreated keeps it rather than taking
		 * the activity's.
		 */
		fun newInstance(monster: Monster) = NewActionsPageFragment().apply { this.monsterOnlyRead = monster }
	}
}
