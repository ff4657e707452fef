/*
 * Extends the string adder with a dialog that combines a spinner choice, an optional amount with a
 * unit label and optional notes into one entry appended to data. The four public fields set the
 * spinner array, the unit, and which inputs appear. They are read each time the dialog opens and
 * again when it is saved, so they should be set before the add button is used. Its own saveInput
 * builds the string and then reuses the base populateStrings to redraw.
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
import android.widget.TextView

import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.utils.hideKeyboard

class StringPickerAdderView : StringAdderView {

    var measure = "ft."
    /**
     * Must be a string-array resource id, since it is passed to getStringArray when the dialog
     * opens.
     */
    var spinnerData: Int = R.array.speeds
    var showMeasure = true
    var showNotes = true

    constructor(context: Context?) : super(context) {

    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {

    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

    }

    /**
     * Replaces the base dialog entirely; the base's private saveInput is never reached from here.
     */
    override fun showInputDialog() {
        val dialogView = FrameLayout.inflate(this.context, R.layout.dialog_picker_input, null)
        val inputDialog = AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.new_definition))
                .setNeutralButton(context.getString(R.string.cancel)) { _, _ ->
                    hideKeyboard(dialogView)
                }.create()
        val spinner = dialogView.findViewById<AppCompatSpinner>(R.id.inputdialog_picker)
        // Resolves the spinnerData resource id into its string array.
        val spinnerItems = context.resources.getStringArray(spinnerData)
        val spinnerAdapter = ArrayAdapter(context, R.layout.spinner_text_item_small, spinnerItems)
        spinner.adapter = spinnerAdapter
        inputDialog.setView(dialogView)
        inputDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), { _, _ ->
            saveInput(dialogView)
        })
        // With showMeasure false the amount field and its label are hidden and no Done handler is
        // set, leaving only the spinner and the notes.
        if (showMeasure) {
            inputDialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialogView.findViewById<TextView>(R.id.inputdialog_input_measure).text = measure
            val editText = dialogView.findViewById<AppCompatEditText>(R.id.inputdialog_edittext)
            editText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveInput(dialogView)
                    inputDialog.dismiss()
                }
                false
            }
        } else {
            dialogView.findViewById<TextView>(R.id.inputdialog_input_measure).visibility = View.GONE
            dialogView.findViewById<AppCompatEditText>(R.id.inputdialog_edittext).visibility = View.GONE
        }
        if (!showNotes) {
            dialogView.findViewById<AppCompatEditText>(R.id.inputdialog_edittext_notes).visibility = View.GONE
        }
        inputDialog.show()
    }

    /**
     * With spinner Fly, amount 30, measure "ft." and notes hover, this stores "Fly 30 ft.
     * (hover)"; with Walk and a blank amount it stores "0 ft.".
     */
    private fun saveInput(dialogView: View) {
        hideKeyboard(dialogView)
        var spinnerValue = dialogView.findViewById<AppCompatSpinner>(R.id.inputdialog_picker).selectedItem.toString()

        var input: String = dialogView.findViewById<AppCompatEditText>(R.id.inputdialog_edittext).text.toString()
        if (showMeasure) {
            // "Walk" is the default speed and is written without its label
            spinnerValue = when (spinnerValue) {
                "Walk" -> ""
                else -> "$spinnerValue "
            }
        } else {
            // This writes to the view's measure field, so the measure stays empty for later saves
            // until a caller sets it again.
            measure = ""
        }
        if (!showMeasure) {
            // With no amount, an entry is just the spinner text plus any notes; for example, Fire
            // with notes x gives "Fire (x)".
            input = ""
        } else {
            if (input.isBlank()) {
                input = "0"
            }
        }

        val inputNotes = dialogView.findViewById<AppCompatEditText>(R.id.inputdialog_edittext_notes).text.toString()
        // Only "ft." (a suffix after a space) and "+" (a prefix, as in "+3") change the text; any
        // other measure leaves the bare amount.
        when (measure) {
            "ft." -> {
                input = "$input $measure"
            }
            "+" -> {
                input = "$measure$input"
            }
        }
        // Blank notes, including whitespace only, add nothing.
        val finalInput = if (!inputNotes.isBlank()) "$input ($inputNotes)" else input
        data.add("$spinnerValue$finalInput")
        populateStrings()
    }
}
