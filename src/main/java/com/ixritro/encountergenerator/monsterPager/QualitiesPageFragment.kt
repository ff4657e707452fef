/*
 * Fills a monster's page of resistances, immunities and traits by appending rows to the
 * monster_qualities_wrapper layout. newInstance stores the Monster in the arguments under "monster
 * data", and onViewCreated reads it back. Up to four summary rows come first, in the order damage
 * resistances, damage immunities, damage vulnerabilities, condition immunities. Each summary row
 * appears only if its list is non-empty and shows the items joined by commas. One row per trait
 * follows them.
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

class QualitiesPageFragment : MonsterPageFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_monster_page_qualities, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the fragment was created without newInstance, because no arguments bundle is
        // set otherwise.
        val currentMonster: Monster = arguments!!.getSerializable("monster data") as Monster

        // damage resistances
        if (!currentMonster.damageResistances.isEmpty()) {
            // Each row is inflated without a parent and attached later with addView, so any layout
            // params declared on the row's root are not applied.
            val row = LayoutInflater.from(context).inflate(R.layout.row_action, null, false)

            val actionTitle = row.findViewById<TextView>(R.id.row_action_title)
            actionTitle.text = getString(R.string.dmg_res)

            var description = ""
            // Each item is rendered through its toString and followed by ", ", so the built string
            // always ends with a two-character separator that is stripped below.
            for (resistance in currentMonster.damageResistances) {
                description += "$resistance, "
            }

            val actionDescription = row.findViewById<TextView>(R.id.row_action_description)
            // Dropping the last two characters removes the trailing ", ". For resistances "fire"
            // and "cold" the text goes from "fire, cold, " to "fire, cold". The isEmpty guard
            // above keeps the string at least two characters long, so the substring end is never
            // negative.
            actionDescription.text = description.substring(0, description.length - 2)

            this.view!!.findViewById<LinearLayout>(R.id.monster_qualities_wrapper)
                .addView(row)
        }

        // damage immunities
        if (!currentMonster.damageImmunities.isEmpty()) {
            val row = LayoutInflater.from(context).inflate(R.layout.row_action, null, false)

            val actionTitle = row.findViewById<TextView>(R.id.row_action_title)
            actionTitle.text = getString(R.string.dmg_imm)

            var description = ""
            for (immunity in currentMonster.damageImmunities) {
                description += "$immunity, "
            }

            val actionDescription = row.findViewById<TextView>(R.id.row_action_description)
            // This uses the same join-and-trim as for resistances. A single item such as "poison"
            // yields "poison, ", which is trimmed to "poison".
            actionDescription.text = description.substring(0, description.length - 2)

            this.view!!.findViewById<LinearLayout>(R.id.monster_qualities_wrapper)
                .addView(row)
        }

        // damage vulnerabilities
        if (!currentMonster.damageVulnerabilities.isEmpty()) {
            val row = LayoutInflater.from(context).inflate(R.layout.row_action, null, false)

            val actionTitle = row.findViewById<TextView>(R.id.row_action_title)
            actionTitle.text = getString(R.string.dmg_vuln)

            var description = ""
            for (vulnerability in currentMonster.damageVulnerabilities) {
                description += "$vulnerability, "
            }

            val actionDescription = row.findViewById<TextView>(R.id.row_action_description)
            actionDescription.text = description.substring(0, description.length - 2)

            this.view!!.findViewById<LinearLayout>(R.id.monster_qualities_wrapper)
                .addView(row)
        }

        // condition immunities
        if (!currentMonster.conditionImmunities.isEmpty()) {
            val row = LayoutInflater.from(context).inflate(R.layout.row_action, null, false)

            val actionTitle = row.findViewById<TextView>(R.id.row_action_title)
            actionTitle.text = getString(R.string.cond_imm)

            var description = ""
            for (condition in currentMonster.conditionImmunities) {
                description += "$condition, "
            }

            val actionDescription = row.findViewById<TextView>(R.id.row_action_description)
            actionDescription.text = description.substring(0, description.length - 2)

            this.view!!.findViewById<LinearLayout>(R.id.monster_qualities_wrapper)
                .addView(row)
        }

        // Trait rows follow the summary rows, one per trait in list order. No separator handling
        // is needed here because each row shows a single name and its text.
        for (trait in currentMonster.traits) {
            val row = LayoutInflater.from(context).inflate(R.layout.row_action, null, false)

            val actionTitle = row.findViewById<TextView>(R.id.row_action_title)
            actionTitle.text = trait.name

            val actionDescription = row.findViewById<TextView>(R.id.row_action_description)
            actionDescription.text = trait.content

            this.view!!.findViewById<LinearLayout>(R.id.monster_qualities_wrapper).addView(row)
        }

    }

    companion object {

        fun newInstance(monster: Monster) = QualitiesPageFragment().apply {
            // This uses the same arguments key as LegendaryPageFragment.newInstance, and
            // onViewCreated relies on that key to read the monster back.
            arguments = Bundle().apply {
                putSerializable("monster data", monster)
            }
        }
    }
}
