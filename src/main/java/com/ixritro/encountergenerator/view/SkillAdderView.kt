/*
 * Shows a list of skills as tappable text rows under an add button, and lets the user add a skill
 * through a dialog that pairs a spinner choice from the skills array with a typed modifier. Each
 * constructor inflates the layout and wires the add button. Assigning skills, saving the dialog
 * and tapping a row all end in populateSkills, which rebuilds every row from the skills list. The
 * list is changed in place, so a list handed to the setter is the one that grows and shrinks.
 */
package com.ixritro.encountergenerator.view

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatSpinner
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Skill
import com.ixritro.encountergenerator.utils.hideKeyboard

class SkillAdderView : FrameLayout {

    /**
     * The setter keeps the caller's list reference and redraws at once, so the rows match whatever
     * list was just assigned.
     */
    var skills: MutableList<Skill> = mutableListOf()
        set(value) {
            field = value
            populateSkills(skills)
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setAttributes(context, attrs)
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setAttributes(context, attrs)
        init()
    }

    private fun setAttributes(context: Context?, attrs: AttributeSet?) {
    }

    /**
     * Inflates without a parent and then adds the result, so the wrapper and button ids can only
     * be found by this view after addView.
     */
    private fun init() {
        val view = View.inflate(context, R.layout.view_skill_adder, null)
        view.findViewById<TextView>(R.id.skilladder_addbutton).setOnClickListener {
            showInputDialog()
        }
        addView(view)
    }

    private fun showInputDialog() {
        val dialogView = View.inflate(this.context, R.layout.dialog_picker_input, null)
        val inputDialog = AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.new_definition))
                .setNeutralButton(context.getString(R.string.cancel)) { _, _ ->
                    hideKeyboard(dialogView)
                }.create()
        val spinner = dialogView.findViewById<AppCompatSpinner>(R.id.inputdialog_picker)
        val spinnerData = context.resources.getStringArray(R.array.skills)
        val spinnerAdapter = ArrayAdapter(context, R.layout.spinner_text_item_small, spinnerData)
        spinner.adapter = spinnerAdapter
        inputDialog.setView(dialogView)
        inputDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), { _, _ ->
            saveInput(dialogView)
        })
        // Asks for the keyboard to open with the dialog so the modifier can be typed straight
        // away.
        inputDialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // The fixed "+" label sits beside the input, matching the "+" that populateSkills prints
        // before each modifier.
        dialogView.findViewById<TextView>(R.id.inputdialog_input_measure).text = "+"
        val editText = dialogView.findViewById<AppCompatEditText>(R.id.inputdialog_edittext)
        // Pressing Done saves and closes the dialog itself; returning false leaves the action
        // unconsumed, so the editor's default handling still runs.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveInput(dialogView)
                inputDialog.dismiss()
            }
            false
        }
        inputDialog.show()
    }

    fun saveInput(dialogView: View) {
        hideKeyboard(dialogView)
        // The selected spinner text and the typed text go to Skill in that order; an empty
        // modifier is kept as an empty string.
        skills.add(Skill(dialogView.findViewById<AppCompatSpinner>(R.id.inputdialog_picker).selectedItem.toString(), dialogView.findViewById<AppCompatEditText>(R.id.inputdialog_edittext).text.toString()))
        populateSkills(skills)
    }

    /**
     * Clears the wrapper and inflates one row per skill, so a name of Stealth with a modifier of 5
     * reads "Stealth +5". The remove listener works on the skills field, not on newSkills, and
     * each tap removes the matching entry and redraws.
     */
    fun populateSkills(newSkills: MutableList<Skill>) {
        (findViewById<LinearLayout>(R.id.skilladder_wrapper)).removeAllViews()
        newSkills.forEach { skill ->
            val skillView = inflate(context, R.layout.row_skill, null) as TextView
            skillView.text = "${skill.name} +${skill.modifier}"
            // Tapping a skill row removes that skill
            skillView.setOnClickListener {
                skills.remove(skill)
                populateSkills(skills)
            }
            (findViewById<LinearLayout>(R.id.skilladder_wrapper)).addView(skillView)
        }
    }
}
