/*
 * Shows one ability score input together with the saving throw it yields, and keeps a Save object
 * in step with what is shown. Typing in the input runs the text watcher, which parses the score
 * into bonus. The bonus setter then calls makeProficient, which adds proficiencyBonus when
 * proficiency is on, writes the save text and colour, and copies the result into save.modifier.
 * Clicking the view toggles proficiency through the same method. The constructors read the styled
 * name into save before init runs, so the inflated title can show it.
 */
package com.ixritro.encountergenerator.view

import android.content.Context
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Save
import com.ixritro.encountergenerator.utils.bonusFromStat
import com.ixritro.encountergenerator.utils.normalizeBonus

class AbilityAndSaveView : FrameLayout {

    var bonus = 0
        set(value) {
            field = value
            // Must follow the field write, because makeProficient reads bonus to rebuild
            // saveBonus: bonus 3 with proficiencyBonus 2 and proficiency on gives a save of 5,
            // otherwise 3.
            makeProficient(isProficient)
            val bonusTextView = findViewById<TextView>(R.id.savingthrow_bonus)
            bonusTextView.text = "Bonus: ${normalizeBonus(value)}"
        }


    /**
     * Holds the last score that parsed as a number; it is not changed when the input text is not
     * numeric.
     */
    var abilityScore = 0


    val save = Save()

    var proficiencyBonus = 0
        set(value) {
            field = value
            // Re-derives the save so a new proficiency value shows at once.
            makeProficient(isProficient)
        }

    /**
     * Writing this directly does not refresh the save or its colour; makeProficient sets it and
     * redraws both.
     */
    var isProficient = false

    var saveBonus = 0
        set(value) {
            field = value
            val saveTextView = findViewById<TextView>(R.id.savingthrow_save)
            saveTextView.text = "Save: ${normalizeBonus(value)}"
        }

    private class SavingThrowTextWatcher(val parent: AbilityAndSaveView, val textView: TextInputEditText) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // parseBonus sets bonus, whose setter recomputes the save with any proficiency.
            parent.parseBonus(textView)
            parent.save.modifier = parent.saveBonus.toString()
        }
    }

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setAttributes(context, attrs)
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setAttributes(context, attrs)
        init()
    }

    private fun setAttributes(context: Context?, attrs: AttributeSet?) {
        val a = context?.theme?.obtainStyledAttributes(
                attrs,
                R.styleable.AbilityAndSaveView,
                0, 0
        )
        try {
            // A missing attribute or a null context leaves the name empty, and setTitle then
            // ignores it.
            save.name = a?.getString(0) ?: ""
        } finally {
            a?.recycle()
        }
    }

    private fun init() {
        addView(FrameLayout.inflate(context, R.layout.view_savingthrowview, null))
        setOnClickListener {
            makeProficient(isProficient.not())
        }
        setTitle(save.name)
        makeProficient(isProficient)
        val abilityScoreInput: TextInputEditText = findViewById(R.id.savingthrow_tiet)
        abilityScoreInput.addTextChangedListener(SavingThrowTextWatcher(this, abilityScoreInput))
    }

    fun setAbility(value: String) {
        val abilityScoreInput: TextInputEditText = findViewById(R.id.savingthrow_tiet)
        // Setting the text fires the watcher, so bonus, the save text and save.modifier are all
        // recomputed from this value.
        abilityScoreInput.setText(value)
    }

    fun setTitle(title: String) {
        // A blank title keeps whatever hint the inflated layout already has.
        if (title.isBlank()) return
        val saveTitle: TextInputLayout = findViewById(R.id.savingthrow_til)
        saveTitle.hint = title.toUpperCase()
    }

    fun makeProficient(isProficient: Boolean) {
        this.isProficient = isProficient

        val colorId = if (isProficient) {
            R.color.white
        } else {
            R.color.textGray
        }

        val saveTextView: TextView = findViewById(R.id.savingthrow_save)
        saveTextView.setTextColor(ContextCompat.getColor(context, colorId))
        saveBonus = if (isProficient) {
            bonus + proficiencyBonus
        } else {
            bonus
        }
        saveTextView.text = "Save: ${normalizeBonus(saveBonus)}"
        save.modifier = saveBonus.toString()
    }

    internal fun parseBonus(abilityView: EditText): Int {
        bonus = bonusFromStat(parseAbility(abilityView))
        return bonus
    }

    // Returns 0 when the text is not a number, keeping the last valid abilityScore
    private fun parseAbility(abilityView: EditText): Int {
        try {
            abilityScore = abilityView.text.toString().toInt()
            return abilityScore
        } catch (e: Exception) {
        }
        return 0
    }


}
