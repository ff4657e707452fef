/*
 * Android screen for creating or editing a Hazard, shared through the `hazard` field. onCreate
 * takes the hazard from the "hazard data" extra, or else from a JSON autosave in the default
 * shared preferences, or else builds a fresh one. setupInterface then wires the listeners and
 * populate copies the hazard into the views. Text edits live only in the views until saveHazard
 * copies them back, which autosave does on the save action and on back. Tier and image choices are
 * written to the hazard straight away, and the reset dialog replaces the hazard and overwrites the
 * autosave.
 */
package com.ixritro.encountergenerator.hazards

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceManager
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.ixritro.encountergenerator.CODE_IMAGE_PICKER
import com.ixritro.encountergenerator.CODE_REQUEST_WRITE_STORAGE
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Hazard
import com.ixritro.encountergenerator.utils.AsyncWriteMyHazards
import com.ixritro.encountergenerator.utils.PickerSelectedListener
import com.ixritro.encountergenerator.utils.generateNewId
import com.ixritro.encountergenerator.utils.getArray
import com.ixritro.encountergenerator.utils.requestWritePermission
import com.ixritro.encountergenerator.utils.startArrayPicker
import com.ixritro.encountergenerator.utils.startImagePicker
import com.ixritro.encountergenerator.view.StringPickerAdderView

class NewHazardActivity : AppCompatActivity() {
    /**
     * Replaced wholesale by the reset dialog, so listeners read it at call time rather than
     * capturing it.
     */
    lateinit var hazard: Hazard

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_hazard)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_base)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.mipmap.ic_backarrow_white_shadow_72px)

        val hazard: Hazard
        // Only in this editing case does onBackPressed hand the hazard back to the caller under
        // the same key.
        if (intent.hasExtra("hazard data")) {
           hazard = intent.extras!!.getSerializable("hazard data") as Hazard
        } else {
            val preferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
            val json = preferences.getString("hazard auto save", "")
            // A missing key yields the default "", so a first launch takes the blank branch and
            // gets a new id.
            if (json.isBlank()) {
                hazard = Hazard(generateNewId())
            } else {
                hazard = Gson().fromJson<Hazard>(json, Hazard::class.java)
            }
        }
        // Must come before setupInterface and populate, which both read the field.
        this.hazard = hazard
        setupInterface()
        populate()
    }

    private fun setupInterface() {
        val nameView = findViewById<TextInputEditText>(R.id.tiet_newhazard_name)
        // The collapsing title follows the name only when focus leaves the field; autosave clears
        // focus first so a pending title update happens before saving.
        nameView.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val ctl = findViewById<CollapsingToolbarLayout>(R.id.ctl_hazard_creation)
                ctl.title = nameView.text.toString()
            }
        }

        val environView = findViewById<StringPickerAdderView>(R.id.newhazard_adder_environment)
        environView.spinnerData = R.array.environments
        environView.showNotes = false
        environView.showMeasure = false

        // Until a tier is picked or populate() shows the hazard's own, the suggested DC shows the
        // value for position 0.
        setDefaultDc(0)

        val tierView = findViewById<TextView>(R.id.tv_newhazard_tier)
        // The picker reports a 0-based position. Rarity is stored 1-based, so picking position 2
        // stores "3" and shows a suggested DC of 14.
        tierView.setOnClickListener {
            var tiers = getArray(it.context, R.array.tiers)
            startArrayPicker(it.context, tiers, object: PickerSelectedListener {
                override fun onPickerSelection(value: String, position: Int) {
                    val tierV = findViewById<TextView>(R.id.tv_newhazard_tier)
                    val description = getArray(it.context, R.array.tiersDescription)
                    tierV.text = value + ", " + description[position]
                    setDefaultDc(position)
                    hazard.rarity = (position + 1).toString()
                }
            }, title = "Choose Tier")
        }

        val pickView = findViewById<ImageView>(R.id.iv_newhazard_pick)
        pickView.setOnClickListener { startImagePicker(this) }
    }

    private fun populate() {
        val nameView = findViewById<TextInputEditText>(R.id.tiet_newhazard_name)
        nameView.setText(hazard.name)
        if (!hazard.name.isNullOrBlank()) {
            val ctl = findViewById<CollapsingToolbarLayout>(R.id.ctl_hazard_creation)
            ctl.title = hazard.name
        }

        val descriptionView = findViewById<TextInputEditText>(R.id.tiet_newhazard_description)
        descriptionView.setText(hazard.description)

        val effectView = findViewById<TextInputEditText>(R.id.tiet_newhazard_effect)
        effectView.setText(hazard.effect)

        val sightingView = findViewById<TextInputEditText>(R.id.tiet_newhazard_sighting)
        sightingView.setText(hazard.sighting)

        val environView = findViewById<StringPickerAdderView>(R.id.newhazard_adder_environment)
        environView.data = hazard.environmentToData()


        // Tier text and DC are left untouched when rarity is blank, so they keep whatever
        // setupInterface or an earlier populate set.
        if (!hazard.rarity.isNullOrBlank()) {
            val tierView = findViewById<TextView>(R.id.tv_newhazard_tier)
            val tierStringArray = getArray(tierView.context, R.array.tiers)
            // Reverses the mapping in the tier listener, so rarity "3" reads index 2. The stored
            // value must parse as an integer from 1 to the array length, or this line throws.
            val tierString = tierStringArray[hazard.rarity.toInt() - 1]
            val descriptionArray = getArray(tierView.context, R.array.tiersDescription)
            val description = tierString + ", " + descriptionArray[hazard.rarity.toInt() - 1]
            tierView.text = description
            setDefaultDc(hazard.rarity.toInt() - 1)
        }

        // The saved path is the picker's URI string, loaded the same way as in onActivityResult.
        if (!hazard.imagePath.isNullOrBlank()) {
            Glide.with(application)
                    .load(hazard.imagePath)
                    .apply(RequestOptions().fitCenter())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(findViewById<ImageView>(R.id.iv_scroll_header))
        } else {
            // No image, as after a reset: the header goes back to empty.
            Glide.with(application).clear(findViewById<ImageView>(R.id.iv_scroll_header))
        }
    }

    /**
     * Environment is kept as one comma-separated string, so "Forest, Swamp" becomes ["Forest",
     * "Swamp"]. A null or blank value gives an empty list rather than one empty entry.
     */
    private fun Hazard.environmentToData(): MutableList<String> {
        val data = environment
        return if (!data.isNullOrBlank()) data.split(",").map { it.trim() }.toMutableList()
        else mutableListOf()
    }

    /**
     * The suggested DC rises by 2 per tier position: position 0 gives 10 and position 3 gives 16.
     */
    fun setDefaultDc(position: Int) {
        val dcView = findViewById<TextView>(R.id.tv_newhazard_dc)
        dcView.text = getString(R.string.suggested_dc) + " " + (10 + position * 2).toString()
    }

    /**
     * OK swaps in a fresh hazard with a new id and writes it to the autosave key, so reopening the
     * screen starts empty too. It then repopulates the views. Cancel changes nothing.
     */
    private fun newHazard() {
        val alert = AlertDialog.Builder(this)
                .setTitle(getString(R.string.action_new))
                .setIcon(R.mipmap.cute_monster)
                .setMessage(getString(R.string.message_reset_module))
                .setPositiveButton(getString(android.R.string.ok)) { _ , _->
                    hazard = Hazard(generateNewId())
                    val preferences = PreferenceManager.getDefaultSharedPreferences(this)
                    val json = Gson().toJson(hazard)
                    preferences.edit().putString("hazard auto save", json).apply()
                    populate()
                }
                .setNeutralButton(getString(R.string.cancel), null)
        alert.show()
    }

    /**
     * Order matters: focus is cleared so the name listener fires, then view contents go into the
     * hazard before anything is stored. When requestWritePermission returns true, a named hazard
     * is written to the library; when it returns false, only the preferences autosave is updated.
     */
    private fun autosave() {
        findViewById<ConstraintLayout>(R.id.newhazard_wrapper).clearFocus()
        saveHazard()
        if (requestWritePermission(this)) {
            if (hazard.name.isNullOrBlank()) {
                showNoNameSnack()
            } else {
                startLibrarySave()
            }
        } else {
            saveInPreferences()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the write-storage request code is handled; any other code just goes to the
        // superclass.
        if (requestCode == CODE_REQUEST_WRITE_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Once permission is granted, save again. An empty result means
                // the request was interrupted, so it counts as a refusal.
                autosave()
            } else {
                Toast.makeText(this, R.string.error_nosave_permission, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Uses the same key that onCreate reads and the reset dialog overwrites, so the next launch
     * without an extra resumes this hazard.
     */
    private fun saveInPreferences() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
        val editor = preferences.edit()
        val gson = Gson()
        val json = gson.toJson(hazard)
        editor.putString("hazard auto save", json).apply()
    }

    private fun showNoNameSnack() {
        // Library saves are refused for an unnamed hazard, and nothing else is stored on that
        // path.
        Snackbar.make(findViewById(R.id.newhazard_wrapper), R.string.message_no_name, Snackbar.LENGTH_LONG).show()
    }

    private fun startLibrarySave() {
        // The confirmation snackbar appears as soon as the task is started, without waiting for
        // the write to finish.
        AsyncWriteMyHazards(hazard).execute(this)
        Snackbar.make(findViewById(R.id.newhazard_wrapper), R.string.message_saved_library, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Copies only the free-text and environment views; rarity and imagePath are set on the hazard
     * directly by their pickers. Environment is joined with joinToString's default ", " separator,
     * which environmentToData splits and trims back.
     */
    private fun saveHazard() {
        hazard.name = findViewById<TextInputEditText>(R.id.tiet_newhazard_name).text.toString()
        hazard.description = findViewById<TextInputEditText>(R.id.tiet_newhazard_description).text.toString()
        hazard.effect = findViewById<TextInputEditText>(R.id.tiet_newhazard_effect).text.toString()
        hazard.sighting = findViewById<TextInputEditText>(R.id.tiet_newhazard_sighting).text.toString()
        hazard.environment = findViewById<StringPickerAdderView>(R.id.newhazard_adder_environment).data.joinToString()
    }

        override fun onCreateOptionsMenu(menu: Menu): Boolean {
            // Inflates the menu holding the save and delete actions handled below.
            val inflater = MenuInflater(baseContext)
            inflater.inflate(R.menu.menu_newcustom, menu)
            return true
        }

        /**
         * Returns true for every item, including ids not listed here. The delete action resets the
         * hazard rather than removing a stored one.
         */
        override fun onOptionsItemSelected(item: MenuItem?): Boolean {
            when (item?.itemId) {
                android.R.id.home -> onBackPressed()
                R.id.action_save -> autosave()
                R.id.action_delete -> newHazard()
            }
            return true
        }

        /**
         * Saving runs before the result is built, so a caller that passed "hazard data" gets back
         * the hazard with the views' latest values.
         */
        override fun onBackPressed() {
            autosave()
            if (intent.hasExtra("hazard data")) {
                val resultIntent = Intent()
                resultIntent.putExtra("hazard data", hazard)
                setResult(Activity.RESULT_OK, resultIntent)
            }
            finish()
        }

    /**
     * A picked image is kept only as a URI string on the hazard; it is stored with the hazard on
     * the next save. The app bar is expanded so the new header image is visible.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CODE_IMAGE_PICKER && resultCode == Activity.RESULT_OK) {
            findViewById<AppBarLayout>(R.id.app_bar_layout).setExpanded(true)
            if (data != null) {
                val image = data.data
                if (image != null) {
                    hazard.imagePath = image.toString()
                    Glide.with(application)
                            .load(image)
                            .apply(RequestOptions().fitCenter())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(findViewById<ImageView>(R.id.iv_scroll_header))
                }
            }
        }

    }

}
