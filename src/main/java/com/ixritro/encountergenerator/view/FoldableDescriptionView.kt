/*
 * Displays a title, an optional subtitle and a description, with a fold-out list of label and
 * value rows built from dataset. The property setters write straight into the inflated views and
 * use safe calls, because XML attributes are applied in setAttributes before init inflates the
 * layout; init then reassigns the texts. Assigning a non-empty dataset rebuilds the rows and shows
 * the arrow button. Clicking the arrow toggles the hidden group with a transition and turns the
 * arrow.
 */
package com.ixritro.encountergenerator.view

import android.animation.ObjectAnimator
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.LabelAndValue

@Suppress("UnnecessaryVariable")
class FoldableDescriptionView : FrameLayout {

    var title = ""
        set(value) {
            field = value
            val foldableTitle = findViewById<TextView>(R.id.foldable_title)
            // Uses a safe call because setAttributes assigns this before init() inflates the
            // layout, when the lookup returns null; init() assigns it again afterwards.
            foldableTitle?.text = title
        }

    var subtitle = ""
        set(value) {
            field = value
            val foldableSubtitle = findViewById<TextView>(R.id.foldable_subtitle)

            // A blank subtitle is removed from the layout with GONE rather than left as an empty
            // line.
            foldableSubtitle?.run {
                if (subtitle.isBlank().not()) {
                    visibility = View.VISIBLE
                    text = subtitle
                } else {
                    visibility = View.GONE
                }
            }
        }

    var description = ""
        set(value) {
            field = value
            val foldableDescription = findViewById<TextView>(R.id.foldable_description)
            foldableDescription?.text = description
        }

    /**
     * Each assignment rebuilds the rows, but an empty list leaves the existing rows and the button
     * as they are.
     */
    var dataset: List<LabelAndValue> = ArrayList()
        set(value) {
            field = value
            setViewByData()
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
        val typedArray = context?.theme?.obtainStyledAttributes(
                attrs,
                R.styleable.FoldableDescriptionView,
                0, 0
        )
        try {
            title = typedArray?.getString(4) ?: ""
            subtitle = typedArray?.getString(3) ?: ""
            // Any attribute that is not given becomes an empty string, so a missing subtitle stays
            // hidden.
            description = typedArray?.getString(0) ?: ""
        } finally {
            typedArray?.recycle()
        }
    }

    private fun init() {
        val foldableView = FrameLayout.inflate(context, R.layout.view_foldable_desc, null) as ViewGroup
        // Names for the two visibility states and the two arrow angles that the click toggle
        // switches between.
        val wrapUp = View.VISIBLE
        val wrapDown = View.GONE
        val rotationUp = 180f
        val rotationDown = 0f


        // Works from the group's current visibility: a visible group is set to GONE and the arrow
        // turns back to 0 degrees, otherwise the group is shown and the arrow turns to 180 over
        // 300 ms.
        val descriptionClickExpander: (View) -> Unit = {
            val isExpanded = findViewById<Group>(R.id.group).visibility == View.VISIBLE
            val visibility = if (isExpanded) wrapDown else wrapUp
            val rotation = if (visibility == View.VISIBLE) rotationUp else rotationDown

            TransitionManager.beginDelayedTransition(
                    findViewById<ConstraintLayout>(R.id.foldable_wrapper))

            findViewById<Group>(R.id.group).visibility = visibility
            ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.foldable_showbutton), "rotation", rotation)
                    .setDuration(300).start()
        }
        if (dataset.isNotEmpty()) {

            foldableView.findViewById<ImageView>(R.id.foldable_showbutton).visibility = View.VISIBLE
            foldableView.findViewById<ImageView>(R.id.foldable_showbutton).setOnClickListener(descriptionClickExpander)

            foldableView.findViewById<TextView>(R.id.foldable_title).apply {
                text = title
                setOnClickListener(descriptionClickExpander)
            }

            foldableView.findViewById<TextView>(R.id.foldable_subtitle).apply {
                setOnClickListener(descriptionClickExpander)
                if (subtitle.isBlank().not()) {
                    visibility = View.VISIBLE
                    text = subtitle
                } else {
                    visibility = View.GONE
                }
            }

            foldableView.findViewById<TextView>(R.id.foldable_description).apply {
                text = description
            }

            setViewByData()
        } else {
            // Hidden until a dataset is assigned; setViewByData shows it.
            foldableView.findViewById<ImageView>(R.id.foldable_showbutton).apply { visibility = View.GONE; setOnClickListener(descriptionClickExpander) }
        }

        // The inner layout is added before the texts are reassigned, so the setters' lookups now
        // find their views.
        addView(foldableView)
        // Texts given as XML attributes were set before the layout existed, so they are applied now.
        title = title; subtitle = subtitle; description = description
    }

    /**
     * Builds one row per entry, in list order; it is called from the dataset setter and does
     * nothing for an empty list.
     */
    private fun setViewByData() {
        if (dataset.isNotEmpty()) {
            findViewById<ImageView>(R.id.foldable_showbutton)?.visibility = View.VISIBLE
            val foldableWrapper = findViewById<LinearLayout>(R.id.foldable_content_wrapper)
            foldableWrapper?.run {
                // Clearing first stops rows from a previous dataset from piling up when the list
                // is reassigned.
                removeAllViews()
                dataset.forEach { labelAndValue ->
                    val row = LayoutInflater.from(context).inflate(R.layout.row_labelandvalue, null, false)
                    row.findViewById<TextView>(R.id.labelandvalue_label).text = labelAndValue.label
                    row.findViewById<TextView>(R.id.labelandvalue_value).text = labelAndValue.value
                    addView(row)
                }
            }
        }
    }

}
