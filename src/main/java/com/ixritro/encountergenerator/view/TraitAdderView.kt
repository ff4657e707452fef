/*
 * Builds an editable list of Blueprint2 traits by hand inside a FrameLayout, with a title, one
 * inflated row_trait per entry and an add button. The constructors read the title attribute and
 * then call init, which inflates the container, fills it from data and wires the add button. Each
 * row writes edits back into its Blueprint2, and a confirmed delete removes both the row and its
 * entry. Assigning data discards the whole layout and rebuilds it.
 */
package com.ixritro.encountergenerator.view

import android.content.Context
import android.content.DialogInterface
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Blueprint2
import com.ixritro.encountergenerator.utils.setTextChangeWatcher

class TraitAdderView : FrameLayout {

    private var titleString: String = ""
    lateinit var traitAdderAdapter: TraitAdderAdapter
    /**
     * Assigning a new list replaces the layout and runs init() again to build rows from it. The
     * default is empty, so the constructors build no rows.
     */
    var data = mutableListOf<Blueprint2>()
        set(value) {
            // The field must be set before init runs, because init and the add-button listener
            // both read data.
            field = value
            invalidate()
            removeAllViews()
            init()
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Attributes are read before init so that the title is in place when the layout is
        // inflated.
        setAttributes(context, attrs)
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setAttributes(context, attrs)
        init()
    }

    private fun setAttributes(context: Context, attrs: AttributeSet?) {
        // Index 0 of R.styleable.General is read as the title.
        val array = context.theme?.obtainStyledAttributes(attrs, R.styleable.General, 0, 0)
        try {
            // Title falls back to an empty string when the attribute is absent
            titleString = array?.getString(0) ?: ""
        } finally {
            array?.recycle()
        }
    }

    private fun init() {
        // The root is inflated without a parent and attached by addView at the end, so each call
        // adds exactly one new root.
        val root = FrameLayout.inflate(context, R.layout.view_trait_adder, null) as ViewGroup
        root.findViewById<TextView>(R.id.traitadder_title).text = titleString
        populateLinearLayout(root, data)

        root.findViewById<TextView>(R.id.traitadder_addbutton).setOnClickListener {
            // Appends an empty Blueprint2 and renders only its row at lastIndex. For example, with
            // three entries the new row gets position 3.
            data.add(Blueprint2())
            addRow(root, data.last(), data.lastIndex, data)
        }

        this.addView(root)
    }

    private fun populateLinearLayout(root: ViewGroup, data: MutableList<Blueprint2>) {
        data.forEachIndexed { index, blueprint ->
            addRow(root, blueprint, index, data)
        }
    }

    private fun addRow(root: ViewGroup, blueprint: Blueprint2, position: Int, data: MutableList<Blueprint2>) {
        val rowView = LayoutInflater
                .from(root.context)
                .inflate(
                        R.layout.row_trait,
                        root,
                        false)

        val rowName = rowView.findViewById<TextInputEditText>(R.id.row_trait_name_tiet)
        rowName.setText(blueprint.name)
        rowName.setTextChangeWatcher({ s -> blueprint.name = s }, position)

        val rowContent = rowView.findViewById<TextInputEditText>(R.id.row_trait_content_tiet)
        rowContent.setText(blueprint.content)
        rowContent.setTextChangeWatcher({ s -> blueprint.content = s }, position)

        val rowDelete = rowView.findViewById<ImageView>(R.id.row_trait_delete)
        rowDelete.setOnClickListener {
            AlertDialog.Builder(rowView.context)
                    .setTitle(rowView.context.getString(R.string.ask_delete))
                    .setPositiveButton(
                            rowView.context.getString(android.R.string.ok),
                            DialogInterface.OnClickListener { _, _ ->
                                data.removeAll { it === blueprint }
                                // The entry is removed by identity, so an equal-valued entry
                                // elsewhere in the list is kept. The row view is detached
                                // directly, and the other rows are not rebuilt.
                                root.findViewById<LinearLayout>(R.id.traitadder_traits_list).removeView(rowView)
                            }
                    )
                    .setNeutralButton(
                            rowView.context.getString(R.string.cancel),
                            null
                    )
                    .show()
        }

        // Rows are appended in call order, so the index order in populateLinearLayout sets their
        // order on screen.
        root.findViewById<LinearLayout>(R.id.traitadder_traits_list).addView(rowView)
    }
}
