/*
 * Shows a title, an add button and a comma-separated line of strings, and opens a text-input
 * dialog whose confirmed text is appended to data. The title comes from the General styleable and
 * is read before init, so init can apply it. Every change goes through populateStrings, whether it
 * comes from the setter, a save or a tap on the value line. The class is open and showInputDialog
 * is protected, so a subclass can replace the dialog while still appending to data and calling
 * populateStrings.
 */
package com.ixritro.encountergenerator.view

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView

import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.utils.hideKeyboard

open class StringAdderView : FrameLayout {

    /**
     * Assigning keeps the given list itself, so later adds and removes change the caller's list
     * too.
     */
    var data: MutableList<String> = mutableListOf()
        set(value) {
            field = value
            populateStrings()
        }

    /**
     * Stays empty when the one-argument constructor runs, since only the attribute constructors
     * read it.
     */
    private var titleString: String = ""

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
        // Reads index 0 of the General styleable as the title; recycle in finally releases the
        // array even if reading throws.
        val typedArray = context?.theme?.obtainStyledAttributes(attrs, R.styleable.General, 0, 0)
        try {
            titleString = typedArray?.getString(0) ?: ""
        } finally {
            typedArray?.recycle()
        }

    }

    private fun init() {
        val view = FrameLayout.inflate(context, R.layout.view_string_adder, null)
        view.findViewById<TextView>(R.id.stringadder_addbutton).setOnClickListener {
            showInputDialog()
        }
        // Tapping the value list removes the last entry
        view.findViewById<TextView>(R.id.stringadder_valuetv).setOnClickListener {
            data.removeAt(data.size - 1)
            populateStrings()
        }
        addView(view)
        setTitle(titleString)
    }


    protected open fun showInputDialog() {
        val dialogView = FrameLayout.inflate(context, R.layout.dialog_input, null)
        dialogView.findViewById<TextView>(R.id.inputdialog_hint).apply {
            text = context.getString(R.string.definition_hint)
        }
        // Cancel has no listener, so it only closes the dialog.
        val inputDialog = AlertDialog.Builder(context).setTitle(context.getString(R.string.new_definition)).setNeutralButton(context.getString(R.string.cancel), null).create()
        inputDialog.setView(dialogView)
        inputDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), { _, _ ->
            saveInput(dialogView)
        })
        inputDialog.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        val editText = dialogView.findViewById<AppCompatEditText>(R.id.inputdialog_edittext)
        // Done saves and dismisses; returning false lets the default editor action go on.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveInput(dialogView)
                inputDialog.dismiss()
            }
            false
        }
        inputDialog.show()
    }

    private fun saveInput(dialogView: View) {
        hideKeyboard(dialogView)
        data.add(dialogView.findViewById<AppCompatEditText>(R.id.inputdialog_edittext).text.toString())
        populateStrings()
    }

    private fun setTitle(titleString: String) {
        findViewById<TextView>(R.id.stringadder_title).text = titleString
    }

    fun populateStrings() {
        // Puts a comma after every item but the last and a space after each one, so ["a", "b"]
        // renders as "a, b " with a trailing space.
        val value = (0 until data.size).fold("") { acc, index -> "$acc${data[index]}${if (index < data.size - 1) "," else ""} " }
        findViewById<TextView>(R.id.stringadder_valuetv).text = value
        // The line is hidden when data is empty, which also removes the tap target that deletes
        // entries.
        findViewById<TextView>(R.id.stringadder_valuetv).visibility = if (data.size > 0) View.VISIBLE else View.GONE
    }
}
