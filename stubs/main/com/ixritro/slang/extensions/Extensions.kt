// Small stand-in written for this project for the unserved library com.ixritro.slang (extensions), with only the members the app calls.
package com.ixritro.slang.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

// region Context

/** The string resource [resId] of this context. */
fun Context.string(@StringRes resId: Int): String = getString(resId)

/** The colour resource [resId] resolved against this context's theme. */
fun Context.color(@ColorRes resId: Int): Int = ContextCompat.getColor(this, resId)

/** The default shared preferences, as the preference-v7 PreferenceManager names them. */
fun Context.defaultPrefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

/** True while the current configuration is landscape. */
fun Context.isLandscape(): Boolean =
        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/** True only if every one of [permissions] is granted. */
fun Context.hasPermissions(vararg permissions: String): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

/** Starts this intent as an activity from [context]. */
fun Intent.start(context: Context) {
    context.startActivity(this)
}

// endregion

// region Activity

/**
 * True if every one of [permissions] is already granted. Otherwise they are requested
 * with [requestCode] (the answer arrives in onRequestPermissionsResult) and false is returned.
 */
fun Activity.checkPermissions(requestCode: Int, vararg permissions: String): Boolean {
    if (hasPermissions(*permissions)) return true
    ActivityCompat.requestPermissions(this, permissions, requestCode)
    return false
}

/** Shows [text] in a short Snackbar on this activity's content view. */
fun Activity.snack(text: CharSequence) {
    val content = findViewById<View>(android.R.id.content) ?: window.decorView
    Snackbar.make(content, text, Snackbar.LENGTH_SHORT).show()
}

// endregion

// region Views

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/** Inflates [layoutRes] with this group as parent, without attaching it. */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View =
        LayoutInflater.from(context).inflate(layoutRes, this, false)

/** Loads the drawable resource [resource] into this view through Glide. */
fun ImageView.image(@DrawableRes resource: Int) {
    Glide.with(this).load(resource).into(this)
}

/**
 * Loads [uri] into this view through Glide. While loading, [placeholder] is shown (or
 * [default_resource] when no placeholder is given); on a failed load or a null model,
 * [default_resource] is shown (or [placeholder] when no default is given). 0 means none.
 */
fun ImageView.image(uri: Uri, @DrawableRes placeholder: Int = 0, @DrawableRes default_resource: Int = 0) {
    var options = RequestOptions()
    val loading = if (placeholder != 0) placeholder else default_resource
    val failed = if (default_resource != 0) default_resource else placeholder
    if (loading != 0) options = options.placeholder(loading)
    if (failed != 0) options = options.error(failed).fallback(failed)
    Glide.with(this).load(uri).apply(options).into(this)
}

// endregion

// region Strings and objects

/** This object as JSON, written by Gson. */
fun Any.toJson(): String = Gson().toJson(this)

/** This string with every occurrence of each of [strings] removed, in order. */
fun String.remove(vararg strings: String, ignoreCase: Boolean = false): String {
    var result = this
    for (s in strings) {
        if (s.isNotEmpty()) result = result.replace(s, "", ignoreCase)
    }
    return result
}

/** This string with every occurrence of each of [strings] replaced by [replacement], in order. */
fun String.replace(strings: List<String>, replacement: String): String {
    var result = this
    for (s in strings) {
        if (s.isNotEmpty()) result = result.replace(s, replacement, false)
    }
    return result
}

// endregion

// region Threads

/** Runs [action] on the main thread after [millis] milliseconds. */
fun delayed(millis: Long, action: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(Runnable { action() }, millis)
}

// endregion
