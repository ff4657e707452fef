package com.ixritro.encountergenerator.newMonster

import android.os.Bundle
import android.content.Intent
import android.content.pm.PackageManager
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceManager
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast

import com.google.gson.Gson
import com.ixritro.encountergenerator.CODE_REQUEST_WRITE_STORAGE
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.utils.AsyncWriteMyMonsters
import com.ixritro.encountergenerator.utils.generateNewId
import com.ixritro.encountergenerator.utils.hideKeyboard
import com.ixritro.encountergenerator.utils.requestWritePermission

import kotlinx.android.synthetic.main.activity_new_monster.*

class NewMonsterActivity : AppCompatActivity() {

    private var proficiency = 0
    lateinit var monster: Monster

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_monster)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        requestWritePermission(this)

        // determine source of this activity
        val sourceBundle: Bundle? = intent.extras
        // Sources are checked in this order: a JSON extra, then a serialized "monster data" extra,
        // then the autosave in preferences.
        monster = when {
            intent.hasExtra("my monsters list json data") -> {
                // from preferences
                val jsonMonster = intent.getStringExtra("my monsters list json data")
                Gson().fromJson(jsonMonster, Monster::class.java)
            }
            intent.hasExtra("monster data") -> {
                // from data
                sourceBundle!!.getSerializable("monster data") as Monster
            }
            else -> {
                // parte da zero
                val savedMonstercache = PreferenceManager.getDefaultSharedPreferences(baseContext)
                        .getString("monster auto save", "")!!
                // An empty default means no autosave exists, so a fresh monster with a new id is
                // created.
                if (savedMonstercache.isBlank()) {
                    Monster(generateNewId())
                } else {
                    // ce l'ho, lo utilizzo
                    Gson().fromJson(savedMonstercache, Monster::class.java)
                }
            }
        }
        populate()
        Snackbar.make(newmon_pager, getString(R.string.monster_autosave_message), Snackbar.LENGTH_LONG).show()

    }

    private fun populate() {
        // A new adapter bound to the current monster is built each time, so calling this again
        // after a reset shows the new monster on every page.
        newmon_pager.adapter = NewMonsterPagerAdapter(supportFragmentManager, monster)
        // With five pages, a limit of four keeps every page created whichever tab is shown.
        newmon_pager.offscreenPageLimit = 4
        newmon_tablayout.tabMode = TabLayout.MODE_SCROLLABLE
        // A reset runs this again, so the listeners of the last run are dropped first.
        newmon_tablayout.clearOnTabSelectedListeners()
        newmon_tablayout.setupWithViewPager(newmon_pager)
        newmon_tablayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            // Changing tab hides the keyboard and autosaves, so data is stored on every page
            // switch.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                hideKeyboard(newmon_tablayout)
                autosave()
            }
        })
    }

    // The monster is returned under the same "monster data" key that onCreate reads.
    override fun onBackPressed() {
        // autosave
        autosave()

        // return monster to the calling activity
        val retintent = Intent()
        retintent.putExtra("monster data", monster)
        setResult(RESULT_OK, retintent)
        finish()

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = MenuInflater(baseContext)
        inflater.inflate(R.menu.menu_newcustom, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_save -> autosave()
            R.id.action_delete -> newMonster()
        }
        return true
    }

    // Asks before discarding. On confirm, the autosave in preferences is overwritten with the
    // empty monster, so opening without extras starts from it.
    private fun newMonster() {
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.action_new))
                .setIcon(R.mipmap.cute_monster)
                .setMessage(getString(R.string.message_reset_module))
                .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                    monster = Monster(generateNewId())
                    // sovrascrive il salvataggio nelle preferenze
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("monster auto save",
                                    Gson().toJson(monster, Monster::class.java)).apply()
                    populate()
                }
                .setNeutralButton(getString(R.string.cancel), null)
                .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CODE_REQUEST_WRITE_STORAGE) {
            // On a grant, the save is retried. On refusal, only a toast is shown and nothing is
            // written.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                autosave() // se è nuovo non avrà un nome, quindi non si potrà salvare
            } else {
                Toast.makeText(this, R.string.error_nosave_permission, Toast.LENGTH_LONG).show()
            }
        }
    }

    // The adapter copies page data into the monster before anything is stored. With write
    // permission, the monster goes only to the library, and only if it has a name and a challenge
    // (neither blank, as a new monster's is, nor "n/d"). Without permission, it goes only to preferences.
    internal fun autosave() {
        newmon_pager.clearFocus()

        // salva i dati dalle pagine
        val adapt = newmon_pager.adapter as NewMonsterPagerAdapter
        adapt.startMonsterSave()
        if (requestWritePermission(this)) { // possiamo procedere agli altri salvataggi
            if (monster.name.isNullOrBlank() || monster.challenge.isBlank() || monster.challenge.equals("n/d", true)) {
                showNoNameSnack()
            } else {
                // salva in lista
                startLibrarySave()
            }
        } else {
            // salva dati nelle preferenze
            saveInPreferences()
        }

    }


    private fun saveInPreferences() {
        // non possiamo salvare nella lista personalizzata, salviamo nelle preferenze come
        // monstro salvato
        PreferenceManager.getDefaultSharedPreferences(baseContext).edit()
                .putString("monster auto save", Gson().toJson(monster, Monster::class.java)).apply()
    }


    private fun showNoNameSnack() {
        Snackbar.make(newmon_pager, R.string.message_no_name, Snackbar.LENGTH_LONG).show()
    }


    private fun startLibrarySave() {
        // The write runs asynchronously, so this snackbar appears before the write has finished.
        AsyncWriteMyMonsters(monster).execute(this)
        Snackbar.make(newmon_pager, R.string.message_saved_library, Snackbar.LENGTH_SHORT).show()
    }

}
