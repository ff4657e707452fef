// Small stand-in written for this project for the unserved library com.l4digital.fastscroll, with only the members the app calls.
package com.l4digital.fastscroll

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

/**
 * A RecyclerView with a [FastScroller] thumb on its right edge. Everything else (adapter, layout
 * manager, fixed size, background) is the plain RecyclerView behaviour.
 */
class FastScrollRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    @Suppress("unused")
    private val fastScroller = FastScroller(this)
}
