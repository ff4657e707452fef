/*
 * Shows one Monster's ability scores, saving throws, skills, senses, languages and environments on
 * a pager page. newInstance stores the monster as a Serializable argument under "monster data",
 * and onViewCreated reads it back, so the fragment must be built through newInstance. setView
 * fills each of the six ability views, picking the score by view id and asking checkSave for the
 * save bonus. checkSave prefers a listed save over the bonus derived from the score. Skills,
 * senses and the two string lists become comma-separated text; empty lists show "-", except
 * senses, which always begin with a passive perception value.
 */
package com.ixritro.encountergenerator.monsterPager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.utils.statToBonus
import com.ixritro.encountergenerator.view.AbilityView
import com.ixritro.encountergenerator.view.TitleAndValue

class AbilitiesPageFragment : MonsterPageFragment() {

    companion object {
        /**
         * Keeps the monster in the argument bundle so it comes back when the fragment is
         * recreated; the key must match the one read in onViewCreated.
         */
        fun newInstance(monster: Monster): AbilitiesPageFragment {
            return AbilitiesPageFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("monster data", monster)
                }
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_monster_page_abilities, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the arguments are missing or lack the key, that is, if the fragment was not
        // created by newInstance.
        val monster = arguments!!.getSerializable("monster data") as Monster

        //Stats
        setView(view.findViewById<AbilityView>(R.id.monster_str), monster)
        setView(view.findViewById<AbilityView>(R.id.monster_dex), monster)
        setView(view.findViewById<AbilityView>(R.id.monster_con), monster)
        setView(view.findViewById<AbilityView>(R.id.monster_int), monster)
        setView(view.findViewById<AbilityView>(R.id.monster_wis), monster)
        setView(view.findViewById<AbilityView>(R.id.monster_cha), monster)

        //Skills
        var skillValue = "-"
        // With no skills the value stays "-"; otherwise skills of Stealth 6 and Perception 4
        // become "Stealth +6, Perception +4", with a separator after every entry but the last.
        if (monster.skills.isNotEmpty()) {
            skillValue = ""
            for (i in monster.skills.indices) {
                val skill = monster.skills[i].run {
                    "$name +$modifier"
                }
                skillValue += skill
                if (i != monster.skills.size - 1) {
                    skillValue += ", "
                }
            }
        }
        view.findViewById<TitleAndValue>(R.id.monster_skills).setValue(skillValue)

        //Senses
        var sensesValue = "Passive Perception ${evalMonsterPerception(monster)}"
        // Passive perception always comes first, so a monster with no senses still shows, for
        // example, "Passive Perception 14"; each sense is then appended after a comma.
        if (monster.senses.isNotEmpty()) {
            for (i in monster.senses.indices) {
                sensesValue += ", ${monster.senses[i]}"
            }
        }
        view.findViewById<TitleAndValue>(R.id.monster_senses).setValue(sensesValue)

        //Languages
        view.findViewById<TitleAndValue>(R.id.monster_languages)
                .setValue(listToStringFormat(monster.languages))

        //Environments
        view.findViewById<TitleAndValue>(R.id.monster_environments)
                .setValue(listToStringFormat(monster.environment))

    }

    /**
     * Joins the list with ", " and returns "-" for an empty list, so ["Common", "Draconic"] gives
     * "Common, Draconic".
     */
    private fun listToStringFormat(stringList: List<String>): String {
        var value = "-"
        if (stringList.isNotEmpty()) {
            value = ""
            for (i in stringList.indices) {
                value += stringList[i]
                if (i != stringList.size - 1) {
                    value += ", "
                }
            }
        }
        return value
    }

    /**
     * Takes the Perception skill modifier if one is listed, otherwise the Wisdom bonus from
     * statToBonus with its plus sign removed, then adds 10: a modifier of 4 gives "14".
     */
    private fun evalMonsterPerception(monster: Monster): String {
        val perception = monster.skills.firstOrNull { it.name == "Perception" }?.modifier
                ?: statToBonus(monster.abilities.wis).replace("+", "")

        // Throws NumberFormatException if the chosen value is not a plain integer string.
        return (perception.toInt() + 10).toString()
    }


    /**
     * For an id outside the six, no save text is set and the value is built from an empty score.
     */
    private fun setView(view: AbilityView, monster: Monster) {
        var numericalScore = ""
        when (view.id) {
            R.id.monster_str -> {
                numericalScore = monster.abilities.str
                // Calling findViewById with the view's own id returns the view itself, so
                // checkSave gets the same AbilityView back.
                view.setSave("Save: ${checkSave(
                        view.findViewById(R.id.monster_str),
                        monster,
                        numericalScore)}")
            }
            R.id.monster_dex -> {
                numericalScore = monster.abilities.dex
                view.setSave("Save: ${checkSave(
                        view.findViewById(R.id.monster_dex),
                        monster,
                        numericalScore)}")
            }
            R.id.monster_con -> {
                numericalScore = monster.abilities.con
                view.setSave("Save: ${checkSave(
                        view.findViewById(R.id.monster_con),
                        monster,
                        numericalScore)}")
            }
            R.id.monster_int -> {
                numericalScore = monster.abilities.int
                view.setSave("Save: ${checkSave(
                        view.findViewById(R.id.monster_int),
                        monster,
                        numericalScore)}")
            }
            R.id.monster_wis -> {
                numericalScore = monster.abilities.wis
                view.setSave("Save: ${checkSave(
                        view.findViewById(R.id.monster_wis),
                        monster,
                        numericalScore)}")
            }
            R.id.monster_cha -> {
                numericalScore = monster.abilities.cha
                view.setSave("Save: ${checkSave(
                        view.findViewById(R.id.monster_cha),
                        monster,
                        numericalScore)}")
            }
        }
        // Shows the raw score and its bonus, for example "16 (+3)" if statToBonus maps 16 to "+3".
        view.setValue("$numericalScore (${statToBonus(numericalScore)})")
    }

    /**
     * Returns the modifier of the monster's saving throw for the stat of [view],
     * or, if it has no such save, the bonus derived from the score passed in as [statString].
     */
    private fun checkSave(view: AbilityView, monster: Monster, statString: String): String? {
        val context = view.context
        val statKey = when (view.id) {
            R.id.monster_str -> context.getString(R.string.str_key)
            R.id.monster_dex -> context.getString(R.string.dex_key)
            R.id.monster_con -> context.getString(R.string.con_key)
            R.id.monster_int -> context.getString(R.string.intell_key)
            R.id.monster_wis -> context.getString(R.string.wis_key)
            else -> context.getString(R.string.cha_key)
        }

        // Matching uses contains, so any save whose name includes the key counts, and the first
        // match wins.
        val modifier = monster.saves.firstOrNull { it.name.contains(statKey) }?.modifier

        // A listed modifier gets a plus sign in front, so "5" shows as "+5".
        return if (modifier != null) {
            "+$modifier"
        } else {
            statToBonus(statString)
        }
    }
}
