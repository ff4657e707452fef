/*
 * Help screen for importing and exporting library monsters. The community text and the open icon
 * both fire an ACTION_VIEW intent for the same online readme. The back button finishes the
 * activity, returning to the previous screen.
 */
package com.ixritro.encountergenerator.monstersLibrary

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.ixritro.encountergenerator.R

class LibraryHelp: AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library_help)

        val community = findViewById<TextView>(R.id.library_help_importexport_community)
        community.setOnClickListener{
            // An http URI with ACTION_VIEW is resolved by whatever installed app handles web
            // links.
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://community.example/monsters/README.md")))
        }
        val open = findViewById<ImageView>(R.id.library_help_importexport_open)
        open.setOnClickListener{
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://community.example/monsters/README.md")))
        }

        val back = findViewById<Button>(R.id.library_help_back)
        back.setOnClickListener{
            finish()
        }
    }
}
