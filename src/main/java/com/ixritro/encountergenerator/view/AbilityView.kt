/*
 * Displays an ability title, a value and a save as plain text in an inflated layout, with the
 * title optionally taken from an XML attribute before inflation.
 */
package com.ixritro.encountergenerator.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.ixritro.encountergenerator.R

class AbilityView : FrameLayout {

    /**
     * Filled by setAttributes before init runs, so init can pass it to setTitle once the layout
     * exists.
     */
    var titleString = ""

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
                R.styleable.AbilityView,
                0, 0
        )
        try {
            titleString = a?.getString(0) ?: ""
        } finally {
            a?.recycle()
        }
    }

    private fun init() {
        addView(FrameLayout.inflate(context, R.layout.view_abilityview, null))
        setTitle(titleString)
    }

    fun setTitle(title: String) {
        // A blank title, including the default when no attribute is given, leaves the layout's own
        // text in place.
        if (title.isBlank()) return
        val titleView = findViewById<TextView>(R.id.abilityview_title)
        titleView.text = title
    }

    /**
     * Only the shown text changes; the value is not kept in a field.
     */
    fun setValue(value: String) {
        val valueView = findViewById<TextView>(R.id.abilityview_value)
        valueView.text = value
    }

    fun setSave(save: String) {
        val saveView = findViewById<TextView>(R.id.abilityview_save)
        saveView.text = save
    }
}
