/*
 * Lets the user edit a monster's condition immunities, damage resistances, immunities,
 * vulnerabilities and traits, each through its own adder view. newInstance attaches the monster
 * before the pager shows the page. onViewCreated uses the activity's monster if none was attached,
 * then sets up each adder. The adders get the monster's own list objects, so there is no copy
 * step. The adapter's startMonsterSave makes no call into this page.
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
import com.ixritro.encountergenerator.view.StringPickerAdderView
import com.ixritro.encountergenerator.view.TraitAdderView
import kotlinx.android.synthetic.main.fragment_newmon_traits.view.*
import com.ixritro.encountergenerator.utils.requireView

class NewTraitsPageFragment : Fragment() {

    // newInstance sets this; a page the system re-created takes the activity's monster in
    // onViewCreated.
    lateinit var monsterOnlyRead: Monster


    companion object {
        fun newInstance(monster: Monster): NewTraitsPageFragment {
            val fragment = NewTraitsPageFragment()
            // This is set as a plain field, not through arguments, so a fragment the system
            // re-creates starts without it. The fallback in onViewCreated covers that case.
            fragment.monsterOnlyRead = monster
            return fragment
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_newmon_traits, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A page the system re-created after a restore takes the activity's monster.
        if (!::monsterOnlyRead.isInitialized) monsterOnlyRead = (requireActivity() as NewMonsterActivity).monster

        // status conditions
        val conditionsAdder: StringPickerAdderView = requireView().newmon_adder_conditions
        conditionsAdder.spinnerData = R.array.conditions
        conditionsAdder.showMeasure = false
        // A cast does not copy the list, so the adder is given the very list the monster holds and
        // saves.
        conditionsAdder.data = monsterOnlyRead.conditionImmunities as MutableList<String>

        // damage resistances
        requireView().newmon_adder_dmgres.spinnerData = R.array.dmgtypes
        requireView().newmon_adder_dmgres.showMeasure = false
        requireView().newmon_adder_dmgres.data = monsterOnlyRead.damageResistances as MutableList<String>
        // All three damage adders draw their choices from the same R.array.dmgtypes array.
        requireView().newmon_adder_dmgimmun.spinnerData = R.array.dmgtypes
        requireView().newmon_adder_dmgimmun.showMeasure = false
        requireView().newmon_adder_dmgimmun.data = monsterOnlyRead.damageImmunities as MutableList<String>
        requireView().newmon_adder_dmgvuln.spinnerData = R.array.dmgtypes
        requireView().newmon_adder_dmgvuln.showMeasure = false
        requireView().newmon_adder_dmgvuln.data = monsterOnlyRead.damageVulnerabilities as MutableList<String>

        // traits
        val traitsAdder: TraitAdderView = requireView().newmon_adder_traits
        // The trait adder only receives its data. It gets no spinner array or showMeasure setting,
        // unlike the four string adders above.
        traitsAdder.data = monsterOnlyRead.traits as MutableList<Blueprint2>

    }
}
