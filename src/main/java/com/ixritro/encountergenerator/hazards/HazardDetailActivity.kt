/*
 * Shows one hazard passed in under "hazard data" and offers edit, duplicate and delete from the
 * options menu. populate fills the collapsing title, rarity line, a stack of label-and-text rows
 * and the header image from the current hazard. It runs again when the edit screen returns an
 * updated hazard. Duplicate and delete hand the hazard to background tasks, and delete then closes
 * the screen without waiting.
 */
package com.ixritro.encountergenerator.hazards

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.ixritro.encountergenerator.CODE_HAZARD_RESULT
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Hazard
import com.ixritro.encountergenerator.data.LabelAndValue
import com.ixritro.encountergenerator.utils.AsyncDeleteHazard
import com.ixritro.encountergenerator.utils.AsyncWriteMyHazards
import com.ixritro.encountergenerator.utils.evalDC
import com.ixritro.encountergenerator.utils.generateNewId

import java.util.ArrayList

class HazardDetailActivity : AppCompatActivity() {
    /**
     * Set in onCreate before populate or the menu use it, then replaced after a successful edit
     * and given a new id by a duplicate.
     */
    lateinit var hazard: Hazard

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hazard_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_base))

        findViewById<Toolbar>(R.id.toolbar_base).setNavigationOnClickListener { onBackPressed() }

        supportActionBar!!.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.mipmap.ic_backarrow_white_shadow_72px)
        }

        // The launching intent must carry extras with a Hazard under "hazard data"; missing extras
        // throw here, and a value of another type fails the cast.
        hazard = intent.extras!!["hazard data"] as Hazard
        populate()
    }

    /**
     * Can run again after an edit because the content rows are cleared before new ones are added.
     */
    private fun populate() {
        val layout = findViewById<CollapsingToolbarLayout>(R.id.ctl_hazard_detail)
        layout.title = hazard.name
        layout.setExpandedTitleColor(ContextCompat.getColor(this,R.color.white))

        val rarity = findViewById<TextView>(R.id.hazard_rarity)
        rarity.text = getString(R.string.hazard_rarity, hazard.rarity)



        // get list of description data
        val info = ArrayList<LabelAndValue>()
        // The description row gets an empty label, which the row loop below turns into a hidden
        // title.
        if(!hazard.description.isBlank())
            info.add(LabelAndValue("", hazard.description))

        val effect = getString(R.string.effect)
        // Every literal "[DC]" token becomes "DC " plus the value evalDC gives for the rarity; for
        // example, if that were 13, "Wisdom [DC] save" would read "Wisdom DC 13 save".
        val effectVal = hazard.effect.replace("[DC]", "DC ${evalDC(hazard.rarity)}")
        info.add(LabelAndValue(effect, effectVal))

        val sighting = getString(R.string.sighting)
        // Same token substitution as the effect text, with the same DC.
        val sightingVal = hazard.sighting.replace("[DC]", "DC ${evalDC(hazard.rarity)}")
        info.add(LabelAndValue(sighting, sightingVal))

        val environment = getString(R.string.environments)
        val environmentVal = hazard.environment
        info.add(LabelAndValue(environment, environmentVal))

        // generate action rows in content view
        if(info.isNotEmpty()) {
            val base = findViewById<LinearLayout>(R.id.hazard_content)
            if(base != null) {
                // Clears rows from an earlier populate call so an edited hazard does not stack its
                // rows under the old ones.
                base.removeAllViews()
                info.forEach {
                    val row = LayoutInflater.from(base.context).inflate(R.layout.row_action, null, false)
                    // A blank label hides the title view, leaving only the text, as for the
                    // description row.
                    if(it.label.isNotBlank()) {
                        val t = row.findViewById<TextView>(R.id.row_action_title)
                        t.text = it.label
                    } else {
                        val t = row.findViewById<TextView>(R.id.row_action_title)
                        t.visibility = View.GONE
                    }
                    val d = row.findViewById<TextView>(R.id.row_action_description)
                    d.text = it.value
                    base.addView(row)
                }
            }
        }



        // get drawable
        if(!hazard.imagePath.isBlank()) {
            Glide.with(this)
                    .load(hazard.imagePath)
                    .apply(RequestOptions().fitCenter())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(findViewById<ImageView>(R.id.iv_scroll_header))
        } else {
            Glide.with(this)
                    .load(R.drawable.mapbg)
                    .apply(RequestOptions().fitCenter())
                    .into(findViewById<ImageView>(R.id.iv_scroll_header))
        }

    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_detailview, menu)
        // Only a hazard with a non-blank id shows duplicate and delete; the edit item keeps
        // whatever visibility the menu resource gives it.
        val userDefined = hazard.id.isNotBlank()
        menu?.findItem(R.id.action_duplicate)?.run {
            title = getString(R.string.duplicate_hazard)
            isVisible = userDefined
        }
        menu?.findItem(R.id.action_delete)?.run {
            title = getString(R.string.delete_hazard)
            isVisible = userDefined
        }
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Any other item id, or a null item, does nothing, and true is still returned to mark the
        // event handled.
        when (item?.itemId) {
            R.id.action_edit -> startEdit()
            R.id.action_duplicate -> startDuplicate()
            R.id.action_delete -> showDeleteDialog()
        }
        return true
    }

    private fun startEdit() {
        // The edit screen gets the current hazard under the same key, and its result comes back to
        // onActivityResult under CODE_HAZARD_RESULT.
        val intent = Intent(baseContext, NewHazardActivity::class.java)
        startActivityForResult(intent.putExtra("hazard data", hazard), CODE_HAZARD_RESULT)
    }

    private fun startDuplicate() {
        // The new id is set on this screen's own hazard object, so after a duplicate, later edits
        // and deletes here act on the copy's id, not the original's.
        hazard.id = generateNewId()
        AsyncWriteMyHazards(hazard).execute(this)
        // The Snackbar appears at once, before the background write has finished.
        Snackbar.make(findViewById<AppBarLayout>(R.id.app_bar_layout), getString(R.string.hazard_duplicated), Snackbar.LENGTH_SHORT).show()
    }


    private fun showDeleteDialog() {
        // The positive button deletes; the neutral button has no listener and only dismisses the
        // dialog.
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.action_delete_hazard))
                .setIcon(R.drawable.environment)
                .setMessage(getString(R.string.message_delete_hazard))
                .setPositiveButton(getString(R.string.action_smooth),{_: DialogInterface, _: Int ->
                    startDeleteHazard()
                })
                .setNeutralButton(getString(R.string.preserve), null)
                .show()
    }

    private fun startDeleteHazard() {
        AsyncDeleteHazard(hazard).execute(this)
        // The screen closes right away; the delete task runs on without this screen waiting for
        // it.
        finish()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_HAZARD_RESULT && resultCode == RESULT_OK) {
            // The edit screen returns RESULT_OK only with the edited Hazard under "hazard data". Any
            // other result, such as a cancel with no data, keeps the hazard shown.
            hazard = data?.getSerializableExtra("hazard data") as Hazard
            populate()
        }
    }
}
