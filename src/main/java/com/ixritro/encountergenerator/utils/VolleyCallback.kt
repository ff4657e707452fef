/*
 * Volley success and error callbacks, each given the result text, an id and an optional
 * ViewHolder; being contravariant in T, a callback written for a wider holder type also serves
 * narrower ones.
 */
package com.ixritro.encountergenerator.utils

import android.support.v7.widget.RecyclerView

interface VolleyCallback<in T: RecyclerView.ViewHolder> {

    fun onVolleySuccess(result: String, id: Int, holder: T?)

    fun onVolleyError(result: String, id: Int, holder: T?)

}
