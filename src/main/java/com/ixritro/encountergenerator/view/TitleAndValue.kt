/*
 * Shows a title and a value in an inflated layout. The title is read from the General styleable
 * before init applies it, and setValue replaces the value text.
 */
package com.ixritro.encountergenerator.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.ixritro.encountergenerator.R

class TitleAndValue : FrameLayout {

    /**
     * Changing this after construction does not update the view; setTitle has to be called.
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
        val typedArray = context?.theme?.obtainStyledAttributes(attrs, R.styleable.General, 0, 0)
        try {
            titleString = typedArray?.getString(0) ?: ""
        } finally {
            typedArray?.recycle()
        }
    }

    private fun init() {
        val view = View.inflate(context, R.layout.view_titleandvalue, null)
        addView(view)

        setTitle(titleString)
    }

    fun setTitle(title: String) {
        // Blank titles are ignored, so the layout's own title text stays in place.
        if (title.isBlank()) return
        findViewById<TextView>(R.id.tav_title).text = title
    }

    fun setValue(value: String) {
        findViewById<TextView>(R.id.tav_value).text = value
    }
}
