/*
 * Builds and edits the general page of a monster: name, size, type, alignment, challenge rating,
 * hit points, armor class, ability scores with save proficiencies, and the speed, skill, sense,
 * language and environment lists. Once the view exists, setupByMonster copies the stored monster
 * into the widgets, and then setupInterface attaches the pickers and the hit-dice watcher. From
 * then on the widgets hold the edited state, and saveMonster writes them back into whatever
 * Monster it is given. The challenge string and currentProficiency are shared: each challenge pick
 * recomputes the proficiency from its position in challengeList and pushes it to all six save
 * views.
 */
package com.ixritro.encountergenerator.newMonster

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.AC
import com.ixritro.encountergenerator.data.HP
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.data.Save
import com.ixritro.encountergenerator.data.Skill
import com.ixritro.encountergenerator.utils.PickerSelectedListener
import com.ixritro.encountergenerator.utils.getArray
import com.ixritro.encountergenerator.utils.normalizeBonus
import com.ixritro.encountergenerator.utils.startArrayPicker
import com.ixritro.encountergenerator.utils.requireView
import com.ixritro.encountergenerator.view.AbilityAndSaveView
import com.ixritro.encountergenerator.view.SkillAdderView
import com.ixritro.encountergenerator.view.StringAdderView
import com.ixritro.encountergenerator.view.StringPickerAdderView
import com.ixritro.slang.extensions.remove
import com.ixritro.slang.extensions.string
import kotlin.math.floor

/**
 * Every widget is looked up through requireView, so each method and the currentProficiency setter
 * may only run while the fragment's view exists.
 */
class NewGeneralPageFragment : Fragment() {



    companion object {
        fun newInstance(monster: Monster): NewGeneralPageFragment {
            // The monster is held in a lateinit property; a page the system re-created takes the
            // activity's in onViewCreated.
            return NewGeneralPageFragment().apply { monsterOnlyRead = monster }

        }
    }
    /**
     * Holds the monster that only seeds the widgets; edits are never written here, only into the
     * Monster passed to saveMonster.
     */
    lateinit var monsterOnlyRead: Monster

    /**
     * An unlisted value such as this default has no index in challengeList, so proficiencyFromCr
     * turns it into proficiency 0.
     */
    var challenge: String = "n/d"
    /**
     * The initial 2 does not pass through the setter, so the proficiency message changes only at
     * the first assignment, which setupByMonster makes.
     */
    private var currentProficiency = 2
        set(value) {
            // Stores the value before building the message text, which reads the property back
            // through its getter.
            field = value
            requireView().findViewById<TextView>(R.id.newmon_tv_proficiency_message).text =
                    "${getString(R.string.proficiency)} +$currentProficiency"
        }

    /**
     * Holds 34 entries: the four fractional ratings at indices 0 to 3, then "1" to "30" at indices
     * 4 to 33; proficiencyFromCrPosition relies on these positions.
     */
    private val challengeList: ArrayList<String> =
            arrayListOf<String>("0", "1/8", "1/4", "1/2")
                    .apply { for (i in 1..30) add(i.toString()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_newmon_general, container, false)
    }

    /**
     * The base call comes first, then the monster is resolved, so the lateinit property is set
     * before setupByMonster reads it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A page the system re-created after a restore takes the activity's monster.
        if (!::monsterOnlyRead.isInitialized) monsterOnlyRead = (requireActivity() as NewMonsterActivity).monster

        // This must run before setupInterface so that the setText on the hit-dice field happens
        // before its TextWatcher exists and does not trigger an extra recalculation.
        setupByMonster()


        setupInterface(view)

        requireView().findViewById<TextInputEditText>(R.id.newmon_name_tiet).requestFocus()

    }

    /**
     * Each picker callback writes the chosen string straight into its label, and saveMonster later
     * reads those labels back as the stored values.
     */
    @SuppressLint("SetTextI18n")
    private fun setupInterface(view: View) {

        requireView().findViewById<TextView>(R.id.newmon_cr_tv).setOnClickListener { startChallengePicker(it) }
        // Picking a size also resets the hit die label to that size's default from sizeToHitDice,
        // replacing any hit die chosen earlier.
        requireView().findViewById<TextView>(R.id.newmon_tv_size).setOnClickListener {
            startArrayPicker(view.context,
                    getArray(view.context, R.array.sizes),
                    object : PickerSelectedListener {
                        override fun onPickerSelection(value: String, position: Int) {
                            requireView().findViewById<TextView>(R.id.newmon_tv_size).text = value
                            requireView().findViewById<TextView>(R.id.newmon_tv_hitdie).text = sizeToHitDice(value, view.context)
                        }
                    },
                    getString(R.string.choose_size))
        }
        requireView().findViewById<TextView>(R.id.newmon_tv_type).setOnClickListener {
            startArrayPicker(view.context,
                    getArray(view.context, R.array.monster_types),
                    object : PickerSelectedListener {
                        override fun onPickerSelection(value: String, position: Int) {
                            requireView().findViewById<TextView>(R.id.newmon_tv_type).text = value
                        }
                    },
                    getString(R.string.choose_type))
        }
        requireView().findViewById<TextView>(R.id.newmon_tv_alignment).setOnClickListener {
            startArrayPicker(view.context,
                    getArray(view.context, R.array.alignment),
                    object : PickerSelectedListener {
                        override fun onPickerSelection(value: String, position: Int) {
                            requireView().findViewById<TextView>(R.id.newmon_tv_alignment).text = value
                        }
                    },
                    getString(R.string.choose_align))
        }
        // Tapping the average label recomputes it from the current hit die, the hit-dice count and
        // the Constitution bonus.
        requireView().findViewById<TextView>(R.id.newmon_tv_avghp).setOnClickListener {
            setAvgHP()
        }
        requireView().findViewById<TextView>(R.id.newmon_tv_hitdie).setOnClickListener {
            startArrayPicker(it.context,
                    getArray(it.context, R.array.hit_dices),
                    object : PickerSelectedListener {
                        override fun onPickerSelection(value: String, position: Int) {
                            requireView().findViewById<TextView>(R.id.newmon_tv_hitdie).text = value
                        }
                    },
                    getString(R.string.choose_hd))
        }
        // Average HP is recomputed on every text change, so each keystroke in the count updates
        // the label.
        requireView().findViewById<TextInputEditText>(R.id.newmon_tiet_hitdices).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                setAvgHP()
            }
        })

        //Setup Adders Senses and Environment
        requireView().findViewById<StringPickerAdderView>(R.id.newmon_adder_senses)
                .apply { spinnerData = R.array.senses }
        // The environment adder shows only the picked value, with no notes or measure fields.
        requireView().findViewById<StringPickerAdderView>(R.id.newmon_adder_environment)
                .apply {
                    spinnerData = R.array.environments
                    showNotes = false
                    showMeasure = false
                }


        // Applies the proficiency that setupByMonster worked out from the stored challenge to all
        // six save views.
        setSavesProficiencyBonus()
    }

    /**
     * Keeps the label text as the avg_hp prefix followed by a number, because saveMonster strips
     * that prefix to get the stored HP value.
     */
    private fun setAvgHP() {

        // Turns a label such as "d8" into 8; a label containing "?" gives 0, which sends the
        // result below to "0".
        val hitDie = requireView().findViewById<TextView>(R.id.newmon_tv_hitdie)
                .text.toString()
                .replace("d", "")
                .let { if (it.contains("?")) { 0 } else { it.toInt() }  }


        val avgHP = requireView().findViewById<TextView>(R.id.newmon_tv_avghp)
        // A null field text gives an empty number, and a blank count or a zero die gives "0".
        val avgHpText = requireView().findViewById<TextInputEditText>(R.id.newmon_tiet_hitdices).text?.let {
            if (it.isNotBlank() && hitDie != 0) {

                val hitDices = it.toString().toInt()
                // The total Constitution bonus is the per-die bonus times the number of dice, e.g.
                // +2 with 4 dice gives +8, and it is shown in its own label.
                val pureConBonus = requireView().findViewById<AbilityAndSaveView>(R.id.save_con).bonus * hitDices
                requireView().findViewById<TextView>(R.id.newmon_tv_hpbonus).text = normalizeBonus(pureConBonus)
                // Each die averages die/2 + 0.5 using integer division, so d8 averages 4.5; 4d8
                // with +8 gives 18 + 8 = 26.
                val avg = hitDices * (hitDie / 2 + 0.5) + pureConBonus
                // A negative Constitution bonus can push the total below 1, and it is then clamped
                // to 1; otherwise the value is floored, e.g. 2d6 with -1 gives 7 - 2 = 5.
                if (avg < 1){ "1" }  else { floor(avg).toInt().toString() }
            } else {
                "0"
            }
        } ?: ""


        avgHP.text = "${avgHP.context.string(R.string.avg_hp)}$avgHpText"
    }

    /**
     * Matches the English size names literally: Small to Gargantuan take positions 1 to 5 of
     * hit_dices, and any other text, including Tiny or a placeholder label, takes position 0.
     */
    fun sizeToHitDice(value: String, context: Context): String {
        val position = when (value) {
            "Small" -> 1
            "Medium" -> 2
            "Large" -> 3
            "Huge" -> 4
            "Gargantuan" -> 5
            else -> 0
        }

        return getArray(context, R.array.hit_dices)[position]
    }

    /**
     * The picker's position is the index into challengeList, and proficiencyFromCrPosition works
     * from that index.
     */
    private fun startChallengePicker(view: View) {
        startArrayPicker(view.context, challengeList,
                object : PickerSelectedListener {
                    override fun onPickerSelection(value: String, position: Int) {
                        challenge = value
                        requireView().findViewById<TextView>(R.id.newmon_cr_tv).text = "${getString(R.string.cr_value)} $value"
                        // Assigning through the setter also refreshes the proficiency message, and
                        // the next call sends the new value to the save views.
                        currentProficiency = proficiencyFromCrPosition(position)
                        setSavesProficiencyBonus()
                    }
                })
    }

    /**
     * Each of the six ability views gets the same proficiency bonus.
     */
    private fun setSavesProficiencyBonus() {

        requireView().findViewById<AbilityAndSaveView>(R.id.save_str).proficiencyBonus = currentProficiency
        requireView().findViewById<AbilityAndSaveView>(R.id.save_dex).proficiencyBonus = currentProficiency
        requireView().findViewById<AbilityAndSaveView>(R.id.save_con).proficiencyBonus = currentProficiency
        requireView().findViewById<AbilityAndSaveView>(R.id.save_int).proficiencyBonus = currentProficiency
        requireView().findViewById<AbilityAndSaveView>(R.id.save_wis).proficiencyBonus = currentProficiency
        requireView().findViewById<AbilityAndSaveView>(R.id.save_cha).proficiencyBonus = currentProficiency
    }

    /**
     * Fills every widget from monsterOnlyRead; a save counts as proficient when checkProficient
     * finds its ability name among the monster's saves.
     */
    private fun setupByMonster() {

        requireView().findViewById<TextInputEditText>(R.id.newmon_name_tiet).setText(monsterOnlyRead.name)
        requireView().findViewById<AbilityAndSaveView>(R.id.save_str).apply {
            setAbility(monsterOnlyRead.abilities.str)
            makeProficient(checkProficient(monsterOnlyRead, R.string.str))
        }
        requireView().findViewById<AbilityAndSaveView>(R.id.save_dex).apply {
            setAbility(monsterOnlyRead.abilities.dex)
            makeProficient(checkProficient(monsterOnlyRead, R.string.dex))
        }
        requireView().findViewById<AbilityAndSaveView>(R.id.save_con).apply {
            setAbility(monsterOnlyRead.abilities.con)
            makeProficient(checkProficient(monsterOnlyRead, R.string.con))
        }
        requireView().findViewById<AbilityAndSaveView>(R.id.save_int).apply {
            setAbility(monsterOnlyRead.abilities.int)
            makeProficient(checkProficient(monsterOnlyRead, R.string.intell))
        }
        requireView().findViewById<AbilityAndSaveView>(R.id.save_wis).apply {
            setAbility(monsterOnlyRead.abilities.wis)
            makeProficient(checkProficient(monsterOnlyRead, R.string.wis))
        }
        requireView().findViewById<AbilityAndSaveView>(R.id.save_cha).apply {
            setAbility(monsterOnlyRead.abilities.cha)
            makeProficient(checkProficient(monsterOnlyRead, R.string.cha))
        }

        //Set size type and alignment
        monsterOnlyRead.type.split(" ".toRegex(), 2).let {
            // Type is read as "size rest" split at the first space, e.g. "Medium humanoid, neutral
            // evil"; text without a space leaves all three labels unchanged.
            if(it.size >1){
                requireView().findViewById<TextView>(R.id.newmon_tv_size).text = it.getOrNull(0)?:getString(R.string.size)
                // The rest is split on ", ", so "humanoid, neutral evil" gives type "humanoid" and
                // alignment "neutral evil"; "Large beast" has no alignment part, so the alignment
                // label falls back to its placeholder string.
                val typeAlignment = it[1].split(", ")
                requireView().findViewById<TextView>(R.id.newmon_tv_type).text = typeAlignment.getOrNull(0)?:getString(R.string.type)
                requireView().findViewById<TextView>(R.id.newmon_tv_alignment).text = typeAlignment.getOrNull(1)?:getString(R.string.alignment)
            }
        }


        //Challenge Rating
        challenge = monsterOnlyRead.challenge
        requireView().findViewById<TextView>(R.id.newmon_cr_tv).text = "${getString(R.string.cr_value)}${monsterOnlyRead.challenge}"

        // proficiencyFromCr returns text, so it is turned back into an Int here; the assignment
        // also updates the proficiency message.
        currentProficiency = proficiencyFromCr(challenge).toInt()

        //HP
        requireView().findViewById<TextInputEditText>(R.id.newmon_tiet_hitdices).setText(monsterOnlyRead.hp.notes.remove("(", ")").split("d").first())
        // The hit-dice count set above comes from the HP notes with the parentheses removed,
        // keeping only the text before the first "d", e.g. "(4d8 + 8)" gives "4". The die itself
        // is derived from the size label rather than from the notes.
        context?.let {
            requireView().findViewById<TextView>(R.id.newmon_tv_hitdie).text =
                    sizeToHitDice(requireView().findViewById<TextView>(R.id.newmon_tv_size).text.toString(), it)
             }
        // Called directly because the hit-dice TextWatcher is not attached yet.
        setAvgHP()

        //Armor class
        requireView().findViewById<TextInputEditText>(R.id.newmon_tiet_ac).setText(monsterOnlyRead.ac.value)
        // Parentheses are removed for editing, and saveMonster stores the notes without them.
        requireView().findViewById<TextInputEditText>(R.id.newmon_tiet_acnotes).setText(monsterOnlyRead.ac.notes.remove("(", ")"))

        //Speed
        requireView().findViewById<StringPickerAdderView>(R.id.newmon_adder_speed)
                .data = monsterOnlyRead.speed as MutableList<String>

        //Skills
        requireView().findViewById<SkillAdderView>(R.id.newmon_skilladder)
                .skills = monsterOnlyRead.skills as MutableList<Skill>

        //Senses
        requireView().findViewById<StringPickerAdderView>(R.id.newmon_adder_senses)
                .data = monsterOnlyRead.senses as MutableList<String>

        //Languages
        requireView().findViewById<StringAdderView>(R.id.newmon_adder_languages)
                .data = monsterOnlyRead.languages as MutableList<String>

        //Environment
        requireView().findViewById<StringPickerAdderView>(R.id.newmon_adder_environment)
                .data = monsterOnlyRead.environment as MutableList<String>


    }

    /**
     * Matching uses contains with the localized ability name, so any save whose name includes that
     * text counts as proficient.
     */
    private fun checkProficient(monster: Monster, abilityNameRes: Int): Boolean {
        monster.saves.forEach { if (it.name.contains(getString(abilityNameRes))) return true }
        return false
    }

    /**
     * Writes the current widget contents into the given monster and replaces its name, type, hp,
     * ac, initiative, abilities, saves, challenge and proficiency.
     */
    fun saveMonster(monster: Monster) {

        with(monster) {
            name = requireView().findViewById<TextInputEditText>(R.id.newmon_name_tiet).text.toString()
            // Rebuilds type as "size type, alignment", the same format setupByMonster splits apart
            // when the page is filled again.
            type = "${requireView().findViewById<TextView>(R.id.newmon_tv_size).text} " +
                    "${requireView().findViewById<TextView>(R.id.newmon_tv_type).text}, " +
                    requireView().findViewById<TextView>(R.id.newmon_tv_alignment).text
            // The HP value is the average label without its avg_hp prefix, and the notes join the
            // count and the die label, e.g. "4" and "d8" give "4d8", which setupByMonster can
            // parse back.
            hp = HP(requireView().findViewById<TextView>(R.id.newmon_tv_avghp).text.toString().replace(context!!.string(R.string.avg_hp), ""),
                    "${requireView().findViewById<TextInputEditText>(R.id.newmon_tiet_hitdices).text}${requireView().findViewById<TextView>(R.id.newmon_tv_hitdie).text}")
            ac = AC(requireView().findViewById<TextInputEditText>(R.id.newmon_tiet_ac).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.newmon_tiet_acnotes).text.toString())
            // Initiative is taken from the Dexterity view's bonus.
            initiativeModifier = requireView().findViewById<AbilityAndSaveView>(R.id.save_dex).bonus.toString()
            with(abilities) {
                str = requireView().findViewById<AbilityAndSaveView>(R.id.save_str).abilityScore.toString()
                dex = requireView().findViewById<AbilityAndSaveView>(R.id.save_dex).abilityScore.toString()
                con = requireView().findViewById<AbilityAndSaveView>(R.id.save_con).abilityScore.toString()
                int = requireView().findViewById<AbilityAndSaveView>(R.id.save_int).abilityScore.toString()
                wis = requireView().findViewById<AbilityAndSaveView>(R.id.save_wis).abilityScore.toString()
                cha = requireView().findViewById<AbilityAndSaveView>(R.id.save_cha).abilityScore.toString()
            }
            // Only the proficient saves are kept, always in Str, Dex, Con, Int, Wis, Cha order;
            // with none proficient the list is empty.
            saves = with(ArrayList<Save>()) {
                if (requireView().findViewById<AbilityAndSaveView>(R.id.save_str).isProficient)
                    add(requireView().findViewById<AbilityAndSaveView>(R.id.save_str).save)
                if (requireView().findViewById<AbilityAndSaveView>(R.id.save_dex).isProficient)
                    add(requireView().findViewById<AbilityAndSaveView>(R.id.save_dex).save)
                if (requireView().findViewById<AbilityAndSaveView>(R.id.save_con).isProficient)
                    add(requireView().findViewById<AbilityAndSaveView>(R.id.save_con).save)
                if (requireView().findViewById<AbilityAndSaveView>(R.id.save_int).isProficient)
                    add(requireView().findViewById<AbilityAndSaveView>(R.id.save_int).save)
                if (requireView().findViewById<AbilityAndSaveView>(R.id.save_wis).isProficient)
                    add(requireView().findViewById<AbilityAndSaveView>(R.id.save_wis).save)
                if (requireView().findViewById<AbilityAndSaveView>(R.id.save_cha).isProficient)
                    add(requireView().findViewById<AbilityAndSaveView>(R.id.save_cha).save)
                this
            }
            challenge = this@NewGeneralPageFragment.challenge
            // Proficiency is stored as text computed from the challenge string, so an unlisted
            // challenge stores "0".
            proficiency = proficiencyFromCr(this@NewGeneralPageFragment.challenge)
        }
    }

    /**
     * Maps a rating string to its challengeList index, e.g. "1/2" is index 3 and gives "2", while
     * a string not in the list gives index -1 and "0".
     */
    private fun proficiencyFromCr(challenge: String) =
            proficiencyFromCrPosition(challengeList.indexOf(challenge)).toString()

    /**
     * Groups of four indices share a bonus: indices 0 to 7 (CR 0 to 4) give +2, 8 to 11 (CR 5 to
     * 8) +3, and so on up to 32 to 33 (CR 29 to 30) at +9.
     */
    private fun proficiencyFromCrPosition(index: Int): Int {

        return when {
            // -1, the indexOf result for an unknown rating, yields 0.
            index < 0 -> 0
            index <= 7 -> 2
            index <= 11 -> 3
            index <= 15 -> 4
            index <= 19 -> 5
            index <= 23 -> 6
            index <= 27 -> 7
            index <= 31 -> 8
            // Index 33, the last entry "30", is the highest covered; larger indices fall through
            // to 0.
            index <= 33 -> 9
            else -> 0
        }

    }
}
