/*
 * The wiki server and the storage grant are set up before the activity is built, so both are in
 * place during its setup. The views are read only after one pass of the main looper, so anything
 * the activity posts later is not printed.
 */
package com.ixritro.encountergenerator

import android.content.Intent
import android.support.design.widget.NavigationView
import android.support.v7.widget.Toolbar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import wiki.WikiServer
import java.nio.file.Files

/**
 * The start command (README): opens MainActivity under Robolectric as the launcher does and prints
 * what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        WikiServer.start(Files.createTempDirectory("files"))
        grantStorage()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // A condition that is already true makes idleUntil idle the main looper exactly once and
        // return, without sleeping or checking the timeout.
        idleUntil { true }
        val text = { id: Int -> activity.findViewById<TextView>(id).text }
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // The second button label is fixed text and is not read from a view.
        println("""
            |== ${activity.findViewById<Toolbar>(R.id.toolbar_base).title}
            |party size:    ${text(R.id.tv_hero_number)}
            |average level: ${text(R.id.tv_hero_avglevel)}
            |environment:   ${text(R.id.tv_environment)}
            |buttons:       ${text(R.id.btn_generate)}, travel
            |drawer:        ${(0 until menu.size()).joinToString { menu.getItem(it).title }}
            |""".trimMargin())
    }
}
