/*
 * Lists a Monster's actions, and its reactions when it has any, as inflated rows on a pager page.
 * newInstance puts the monster into the arguments under "monster data", and onViewCreated reads it
 * back. addLines inflates one row per Blueprint2 entry, fills the title from name and the
 * description from content, and appends the row to the given container.
 */
package com.ixritro.encountergenerator.monsterPager

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Blueprint2
import com.ixritro.encountergenerator.data.Monster

class ActionsPageFragment : MonsterPageFragment() {

    companion object {
        fun newInstance(monster: Monster): ActionsPageFragment {
            return ActionsPageFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("monster data", monster)
                }
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_monster_page_actions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment was not created through newInstance, since the cast fails when
        // the argument is absent.
        val monster = arguments!!.getSerializable("monster data") as Monster

        //Actions
        addLines(monster.actions, view.findViewById<LinearLayout>(R.id.monster_actions_wrapper))

        //Reactions
        if (monster.reactions.isNotEmpty()) {
            // The reactions heading and divider are made visible only here, so for a monster
            // without reactions they keep the visibility set in the layout.
            view.findViewById<TextView>(R.id.monster_actions_react_title).visibility = View.VISIBLE
            view.findViewById<View>(R.id.monster_actions_divider).visibility = View.VISIBLE
            addLines(monster.reactions, view.findViewById<LinearLayout>(R.id.monster_actions_react_wrapper))
        }
    }

    private fun addLines(entries: List<Blueprint2>, viewGroup: ViewGroup) {
        entries.forEach {
            @SuppressLint("InflateParams")
            val actionLayout = LayoutInflater.from(context).inflate(R.layout.row_action, null, false)
            actionLayout.findViewById<TextView>(R.id.row_action_title).text = it.name
            actionLayout.findViewById<TextView>(R.id.row_action_description).text = it.content

            // Each row is added after the existing children, so entries keep their list order.
            viewGroup.addView(actionLayout)
        }
    }
}
