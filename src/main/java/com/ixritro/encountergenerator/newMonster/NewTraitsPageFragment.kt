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

class NewTraitsPageFragment : Fragment() {

    // Only newInstance sets this. Reading it before that throws
    // UninitializedPropertyAccessException.
    lateinit var monsterOnlyRead: Monster


    companion object {
        fun newInstance(monster: Monster): NewTraitsPageFragment {
            val traits = NewTraitsPageFragment()
            // The monster is kept by reference, not in the arguments Bundle.
            traits.monsterOnlyRead = monster
            return traits
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_newmon_traits, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // status conditions
        val conditionsAdder: StringPickerAdderView = requireView().newmon_adder_conditions
        conditionsAdder.setSpinnerData(R.array.conditions)
        conditionsAdder.setShowMeasure(false)
        // The cast does not copy: the adder receives the monster's own list object.
        conditionsAdder.setData(monsterOnlyRead.conditionImmunities as MutableList<String>)

        // damage resistances
        requireView().newmon_adder_dmgres.setSpinnerData(R.array.dmgtypes)
        requireView().newmon_adder_dmgres.setShowMeasure(false)
        requireView().newmon_adder_dmgres.setData(monsterOnlyRead.damageResistances as MutableList<String>)
        requireView().newmon_adder_dmgimmun.setSpinnerData(R.array.dmgtypes)
        requireView().newmon_adder_dmgimmun.setShowMeasure(false)
        requireView().newmon_adder_dmgimmun.setData(monsterOnlyRead.damageImmunities as MutableList<String>)
        requireView().newmon_adder_dmgvuln.setSpinnerData(R.array.dmgtypes)
        requireView().newmon_adder_dmgvuln.setShowMeasure(false)
        requireView().newmon_adder_dmgvuln.setData(monsterOnlyRead.damageVulnerabilities as MutableList<String>)

        // traits
        val traitsAdder: TraitAdderView = requireView().newmon_adder_traits
        traitsAdder.setData(monsterOnlyRead.traits as MutableList<Blueprint2>)

    }
}
