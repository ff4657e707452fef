/*
 * Shows one monster's detail sheet. onCreate reads the monster from the launching intent, either
 * as Gson JSON or as a serialized extra. populate then fills the header image, stat lines and a
 * tabbed pager from that single shared monster field. The header image comes from the monster's
 * stored URL or from a wiki search callback, and its URI is kept so a tap can open it in an
 * external viewer. Editing goes through a creator activity whose returned monster replaces the
 * field and reruns populate, while duplicate and delete hand the monster to background tasks.
 */
package com.ixritro.encountergenerator

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.monsterPager.MonsterPagerAdapter
import com.ixritro.encountergenerator.newMonster.NewMonsterActivity
import com.ixritro.encountergenerator.utils.AsyncDeleteMonster
import com.ixritro.encountergenerator.utils.AsyncWriteMyMonsters
import com.ixritro.encountergenerator.utils.VolleyCallback
import com.ixritro.encountergenerator.utils.challengeToIterator
import com.ixritro.encountergenerator.utils.generateNewId
import com.ixritro.encountergenerator.utils.getExpByChallengeList
import com.ixritro.encountergenerator.utils.searchWikiForImage
import com.ixritro.slang.extensions.isLandscape

class MonsterSheet : AppCompatActivity() {

    /**
     * Stays null until an image URL is known, and startImageVisualizer does nothing while it is
     * null.
     */
    var currentImageUri : Uri? = null


    /**
     * Must be assigned in onCreate before populate or the options menu read it, and is replaced
     * when an edit returns a monster.
     */
    lateinit var monster : Monster

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monster_detail)

        setSupportActionBar(findViewById(R.id.toolbar_base))

        findViewById<Toolbar>(R.id.toolbar_base).setNavigationOnClickListener {
            onBackPressed()
        }


        // The non-null assertions rely on setSupportActionBar above having installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.mipmap.ic_backarrow_white_shadow_72px)

        // In landscape the collapsing header starts collapsed.
        if(isLandscape()) {
            findViewById<AppBarLayout>(R.id.app_bar_layout).setExpanded(false)
        }


        // The JSON extra wins when present; otherwise the "monster data" extra must exist and hold
        // a Monster, or the cast or the extras assertion throws.
        monster = if(intent.hasExtra("my monsters list json data")) {
            Gson().fromJson(intent.getStringExtra("my monsters list json data"), Monster::class.java)

        } else intent.extras!!["monster data"] as Monster

        populate()

    }

    @SuppressLint("SetTextI18n")
    private fun populate() {


        // A blank URL starts an asynchronous wiki lookup, so the header image and currentImageUri
        // appear only when that lookup succeeds.
        if(monster.imageUrl.isBlank()) {
            searchWikiForImage(this, monster.name, object : VolleyCallback<RecyclerView.ViewHolder> {
                override fun onVolleySuccess(result: String, index: Int, holder: RecyclerView.ViewHolder?) {
                    currentImageUri = Uri.parse(result)
                    Glide.with(application)
                            .load(result)
                            .apply(RequestOptions().fitCenter())
                            .transition(DrawableTransitionOptions.withCrossFade()).into(findViewById<ImageView>(R.id.iv_scroll_header))
                }
                // On error nothing is set, so the header stays empty and currentImageUri keeps its
                // previous value.
                override fun onVolleyError(result: String, index: Int, holder: RecyclerView.ViewHolder?) {}
            }, null, 0)

        } else {
            currentImageUri = Uri.parse(monster.imageUrl)
            Glide.with(application)
                    .load(monster.imageUrl)
                    .apply(RequestOptions().fitCenter())
                    .transition(DrawableTransitionOptions.withCrossFade()).into(findViewById<ImageView>(R.id.iv_scroll_header))
        }



        findViewById<ImageView>(R.id.iv_scroll_header).setOnClickListener {
            // The viewer opens only once a drawable has actually been loaded into the header.
            if(findViewById<ImageView>(R.id.iv_scroll_header).drawable != null){
                startImageVisualizer()
            }
        }



        findViewById<TextView>(R.id.monster_type_alignment).text = monster.type


        findViewById<CollapsingToolbarLayout>(R.id.ctl_edit_fighters).apply {
            title = monster.name
            setExpandedTitleColor(ContextCompat.getColor(this@MonsterSheet, R.color.white))
        }


        findViewById<TextView>(R.id.monster_ac).text = "${monster.ac.value} ${getString(R.string.AC)}"

        // Notes are always set, so a refresh after an edit does not keep the old monster's notes.
        findViewById<TextView>(R.id.monster_ac_notes).text = monster.ac.notes

        findViewById<TextView>(R.id.monster_hp).text = monster.hp.value.toString() + " " + getString(R.string.hp).toUpperCase()
        findViewById<TextView>(R.id.monster_hp_notes).text = monster.hp.notes

        // The first speed entry goes in the main line, and getOrNull yields null text for an empty
        // list.
        findViewById<TextView>(R.id.monster_speed).text = monster.speed.getOrNull(0)
        // The remaining speed entries are joined by newlines, so ["30 ft.", "fly 60 ft.", "swim 30
        // ft."] gives "30 ft." above "fly 60 ft.\nswim 30 ft.". Otherwise the notes are cleared so
        // a refresh drops the old text.
        if(monster.speed.size > 1) {
            var speeds = ""
            for (i in 1 until monster.speed.size) {
                if (i > 1) speeds += "\n"
                speeds += monster.speed[i]
            }
            findViewById<TextView>(R.id.monster_speed_notes).text = speeds
        } else findViewById<TextView>(R.id.monster_speed_notes).text = ""




        findViewById<TextView>(R.id.monster_cr).text = getString(R.string.cr) + " " + monster.challenge.toString()
        // challengeToIterator turns the challenge rating into a position in the experience list,
        // and that position must fall inside the list.
        val experienceValue = getExpByChallengeList(baseContext)[challengeToIterator(monster.challenge)]
        findViewById<TextView>(R.id.monster_cr_notes).text = experienceValue.toString() + " " + getString(R.string.xp)



        // A new adapter is built on every populate, so after an edit the tabs show the returned
        // monster.
        findViewById<ViewPager>(R.id.monster_viewpager).adapter = MonsterPagerAdapter(supportFragmentManager, monster, baseContext)

        findViewById<TabLayout>(R.id.monster_tablayout).setupWithViewPager(findViewById(R.id.monster_viewpager))


    }

    internal fun startImageVisualizer() {
        // A SecurityException from startActivity is swallowed, and on SDK levels below KITKAT
        // nothing is launched.
        try {
            if (currentImageUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                startActivity(Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .setDataAndType(currentImageUri, "image/*")
                )
            }
        } catch (e: SecurityException) {
        }
    }

    /**
     * Appends ", " after each item and then cuts the last two characters, so ["a", "b"] becomes
     * "a, b, " and then "a, b".
     */
    private fun listToString(list : List<String>): String {
        var ret = ""
        for(item in list) {
            ret += "$item, "
        }
        return ret.substring(0, ret.length - 2)
    }



    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_detailview, menu)

        // A non-blank id marks a monster from the user's own list, and only those get the
        // duplicate and delete actions.
        val fromLibrary = monster.id.isNotBlank()

        menu?.findItem(R.id.action_duplicate)?.isVisible = fromLibrary
        menu?.findItem(R.id.action_delete)?.isVisible = fromLibrary

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            R.id.action_edit -> startEdit()
            R.id.action_duplicate -> startDuplicate()
            R.id.action_delete -> showDeleteDialog()
        }
        // Returns true for every item, including ones not handled above.
        return true
    }

    private fun startEdit() {
        val intent = Intent(this, NewMonsterActivity::class.java)
        intent.putExtra("monster data", monster)
        // The edited monster comes back through onActivityResult under CODE_MONSTER_CREATOR.
        startActivityForResult(intent, CODE_MONSTER_CREATOR)

    }

    private fun startDuplicate() {

        // This overwrites the id of the shown monster itself, so this sheet now refers to the copy
        // and a later duplicate or delete acts on the new id.
        monster.id = generateNewId()
        AsyncWriteMyMonsters(monster).execute(this)
        Snackbar.make(findViewById<AppBarLayout>(R.id.app_bar_layout), getString(R.string.monster_duplicated), Snackbar.LENGTH_SHORT).show()
    }

    private fun startDeleteMonster() {
        AsyncDeleteMonster(monster).execute(this)
        // The sheet closes right after starting the delete task, without waiting for it to finish.
        finish()
    }

    private fun showDeleteDialog() {
        // Only the positive button deletes; the neutral button just dismisses the dialog.
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.action_delete_monster))
                .setIcon(R.mipmap.cyclop)
                .setMessage(getString(R.string.message_delete_monster))
                .setPositiveButton(getString(R.string.action_adios)) { _, _ ->
                    startDeleteMonster()
                }
                .setNeutralButton(getString(R.string.action_hold_on), null)
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            CODE_MONSTER_CREATOR -> {
                // A cancelled edit or a result without a monster leaves the sheet unchanged.
                if(data != null) {
                    val result = data.getSerializableExtra("monster data")
                    if(result != null) {
                        monster = result as Monster
                        populate()
                    }
                }
            }
        }

    }

    override fun onBackPressed() {
        // Back always reports RESULT_OK, whether or not anything changed.
        setResult(RESULT_OK)
        finish()
    }

}
