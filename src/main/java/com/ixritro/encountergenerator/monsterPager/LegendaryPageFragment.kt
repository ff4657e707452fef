/*
 * Shows a monster's legendary actions as a list of title-and-description rows. newInstance stores
 * the Monster in the arguments bundle under "monster data". After onCreateView inflates the
 * layout, onViewCreated reads the Monster back and appends one row_action view per legendary
 * action to the monster_legendary_wrapper layout.
 */
package com.ixritro.encountergenerator.monsterPager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Monster

class LegendaryPageFragment : MonsterPageFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_monster_page_legendary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The non-null assertion throws if the fragment was built without newInstance, because
        // only that path sets the arguments bundle.
        val currentMonster: Monster = arguments!!.getSerializable("monster data") as Monster

        for (action in currentMonster.legendaryActions) {
            val row = LayoutInflater.from(context).inflate(R.layout.row_action, null, false)

            val actionTitle = row.findViewById<TextView>(R.id.row_action_title)
            actionTitle.text = action.name

            val actionDescription = row.findViewById<TextView>(R.id.row_action_description)
            actionDescription.text = action.content

            // this.view is already set here because onViewCreated runs after onCreateView returns,
            // and rows are appended in the order of the legendaryActions list.
            this.view!!.findViewById<LinearLayout>(R.id.monster_legendary_wrapper).addView(row)
        }


    }

    companion object {

        fun newInstance(monster: Monster): LegendaryPageFragment {
            val myFragment = LegendaryPageFragment()

            val args = Bundle()
            args.putSerializable("monster data", monster)
            myFragment.arguments = args

            return myFragment
        }
    }
}
