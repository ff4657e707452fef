/*
 * Turns monster data into a JSON library file saved to storage, in one of two ways chosen from the
 * launching intent. With a URI in the intent, the file at that address is fetched with a Volley
 * GET and saved under its own file name. Without one, AsyncJob runs convertAndSaveCompendium on a
 * background thread: it parses the bundled compendium.xml through runConverter into Monster
 * objects, keeps a filtered subset, renames some environment keys, adds the monsters delivered by
 * AsyncLoadMonstersLibrary, sorts by name and writes the list with Gson. Either job starts only
 * after the background image has loaded or failed and write permission is in hand.
 * LoadAllCreaturesFromDB groups creatures from the content provider by challenge rating for an
 * older path that enriches OldMonster entries.
 */
package com.ixritro.encountergenerator.converter

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.util.Pair
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.gson.GsonBuilder
import com.ixritro.encountergenerator.CODE_REQUEST_WRITE_STORAGE
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.AC
import com.ixritro.encountergenerator.data.Abilities
import com.ixritro.encountergenerator.data.Blueprint2
import com.ixritro.encountergenerator.data.Creature
import com.ixritro.encountergenerator.data.DbContract
import com.ixritro.encountergenerator.data.HP
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.data.MonstersDbUtilities
import com.ixritro.encountergenerator.data.OldMonster
import com.ixritro.encountergenerator.data.Save
import com.ixritro.encountergenerator.data.Skill
import com.ixritro.encountergenerator.utils.AsyncJsonListener
import com.ixritro.encountergenerator.utils.AsyncLoadMonstersLibrary
import com.ixritro.encountergenerator.utils.AsyncWriteFileOnStorage
import com.ixritro.encountergenerator.utils.loadJSONLibrary
import com.ixritro.encountergenerator.utils.monstersJsonToList
import com.ixritro.encountergenerator.utils.oldMonstersJsonToList
import com.ixritro.encountergenerator.utils.oldToNewMonster
import com.ixritro.encountergenerator.utils.requestWritePermission
import com.ixritro.encountergenerator.utils.writeFileOnStorage
import fr.arnaudguyon.xmltojsonlib.XmlToJson
import java.io.File
import java.util.Collections
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ConverterActivity : AppCompatActivity() {

    /**
     * File name used by writeMonsterListOnStorage; inflateBaseMonsters switches it before its own
     * serialization path runs.
     */
    var filename = "monstersCompendium.json"

    /**
     * Created on first use, so a queue exists only when startJob downloads from an intent URI.
     */
    val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_converter)
        // The job waits on this image request: whichever of the two listener callbacks fires tries
        // to start it, so the job starts whether the image loads or fails.
        Glide.with(this)
                .load(R.drawable.converter_bg)
                .apply(RequestOptions.centerCropTransform())
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(object : RequestListener<Drawable> {
                    // When requestWritePermission returns false, nothing starts here and a later
                    // grant starts the job through onRequestPermissionsResult; returning false
                    // lets Glide go on with its usual failure handling.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        if (requestWritePermission(this@ConverterActivity)) {
                            startJob()
                        }
                        return false
                    }

                    // Same gate as onLoadFailed; returning false lets Glide put the drawable into
                    // the ImageView itself.
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        if (requestWritePermission(this@ConverterActivity)) {
                            startJob()
                        }
                        return false
                    }
                })
                .into(findViewById<ImageView>(R.id.converter_background))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a result for CODE_REQUEST_WRITE_STORAGE is handled, and only the first grant is checked.
        if (requestCode == CODE_REQUEST_WRITE_STORAGE && grantResults.isNotEmpty()) {
            val granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (granted) startJob()
        }
    }

    /**
     * Picks the job from the launching intent: a data URI means download, no URI means local
     * conversion. A URI whose text is blank starts nothing and leaves the activity open.
     */
    private fun startJob() {
        val data = intent.data
        if (data != null) {
            if (!data.toString().isBlank()) {
                val stringRequest = StringRequest(
                        com.android.volley.Request.Method.GET,
                        data.toString(),
                        Response.Listener {
                            // Only the final name of the decoded last segment is kept, so any
                            // directory part stays out of the saved name; "lib.json" is saved as
                            // lib.json, while a blank name, "." or ".." gives the error toast and
                            // no write.
                            val lastPathSegment = data.lastPathSegment
                                    ?.let { segment -> File(segment).name }
                                    ?.takeUnless { name -> name.isBlank() || name == "." || name == ".." }
                            if (lastPathSegment != null) {
                                // The response body is written as received, without parsing, so
                                // whatever the server returns becomes the file content.
                                writeFileOnStorage(lastPathSegment, it)
                                Toast.makeText(this,
                                        getString(R.string.msg_done), Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(this,
                                        getString(R.string.error_connection), Toast.LENGTH_LONG).show()
                            }
                            // Both a saved file and a rejected name close the activity, as the
                            // error listener below does after a failed request.
                            finish()
                        },
                        Response.ErrorListener {
                            it.printStackTrace()
                            Toast.makeText(this,
                                    getString(R.string.error_connection), Toast.LENGTH_LONG).show()
                            finish()
                        })
                // Volley delivers both listeners on the main thread, so the toasts and finish need
                // no thread switch.
                requestQueue.add(stringRequest)
            }
        } else {
            // Runs the XML conversion on an AsyncTask background thread because it reads and
            // parses the whole asset.
            AsyncJob(this).execute()
        }
    }

    private fun inflateBaseMonsters() {
        // Set before loading so the serialization in runDbDataInflaterOld's callback uses this
        // name; the !! below throws if loadJSONLibrary returns null.
        filename = "monstersBase.json"
        val array = loadJSONLibrary(this)
        runDbDataInflaterOld(oldMonstersJsonToList(array!!))
    }

    fun convertAndSaveCompendium() {
        val am = resources.assets
        val stream = am.open("compendium.xml")
        // forceList turns these paths into JSON arrays even when a monster has only one such
        // element, so runConverter can call getJSONArray on them.
        val xmlToJson: XmlToJson = XmlToJson.Builder(stream, null)
                .forceList("/compendium/monster/action")
                .forceList("/compendium/monster/trait")
                .forceList("/compendium/monster/reaction")
                .forceList("/compendium/monster/legendary")
                .forceList("/compendium/monster/trait/text")
                .forceList("/compendium/monster/action/text").build()

        val jsonList = ArrayList<Monster>()
        val result = xmlToJson.toJson()
        // Closed only after toJson has read the whole stream.
        stream.close()
        // runConverter fills jsonList in place; a JSONException from a required field ends it
        // early and propagates out of this method.
        runConverter(result, jsonList)

        // Keeps monsters whose source has at most one page reference and contains one of the two
        // checked names. Kotlin's split keeps a trailing empty part, so "Book p. 12" splits into 2
        // parts and passes the count test, while "Book p. 12, Other p. 40" gives 3 and fails it.
        val baseMonstersList =
                jsonList
                        .filter {
                            ("p. \\d{1,3}".toRegex()).split(it.source).count() <= 2 &&
                                    (it.source.contains("Mordenkainen", true) ||
                                            it.source.contains("Annihilation", true))
                        }
        // jsonList now holds the same Monster objects as baseMonstersList, so the environment
        // edits in the loop below also reach the written list.
        jsonList.clear()
        jsonList.addAll(baseMonstersList)

        // Local listener closing over jsonList; AsyncLoadMonstersLibrary hands it a JSONArray
        // whose monsters are appended after the filtered compendium entries before sorting,
        // writing and finishing.
        class AsyncCompleteListener : AsyncJsonListener {
            override fun onJsonReady(result: JSONArray) {
                jsonList.addAll(monstersJsonToList(result))

                // sortBy is stable, so monsters sharing a name keep compendium entries ahead of
                // library entries.
                if (jsonList.size > 1)
                    jsonList.sortBy { it.name }

                writeMonsterListOnStorage(jsonList)
                finish()

            }
        }

        for (each in baseMonstersList) { // fix environment names
            // mountain not hill
            if (each.environment.firstOrNull { it == "hill" } != null) {
                val mountainKey = getString(R.string.mountain_key)
                // Example: ["hill", "forest"] becomes [mountainKey, "forest"], and [mountainKey,
                // "hill"] becomes [mountainKey]; only the first "hill" is handled.
                val referenceIndex = each.environment.indexOf("hill")
                val mutList = each.environment.toMutableList()
                // When the mountain key is already listed, "hill" is removed instead of renamed,
                // so the key does not appear twice.
                if (!each.environment.contains(mountainKey)) {
                    mutList[referenceIndex] = mountainKey
                } else {
                    mutList.removeAt(referenceIndex)
                }
                each.environment = mutList
                Log.d("Environment", each.environment.joinToString())
            }

            // coast not coastal
            if (each.environment.firstOrNull { it == "coastal" } != null) {
                val mutList = each.environment.toMutableList()
                // indexOf finds the first "coastal", so only that entry is replaced with the coast
                // resource key.
                val referenceIndex = mutList.indexOf("coastal")
                mutList[referenceIndex] = getString(R.string.coast_key)
                each.environment = mutList
            }

            // underground not underdark
            if (each.environment.firstOrNull { it == "underdark" } != null) {
                val mutList = each.environment.toMutableList()
                // Only the first "underdark" is replaced with the underground resource key.
                val referenceIndex = mutList.indexOf("underdark")
                mutList[referenceIndex] = getString(R.string.underground_key)
                each.environment = mutList
            }
        }

        // Started after the edits so the written list carries them; writing and finish happen in
        // AsyncCompleteListener, not here.
        AsyncLoadMonstersLibrary(AsyncCompleteListener()).execute(this)
    }

    fun writeMonsterListOnStorage(monstersList: List<Monster>) {
        // The field is "monstersCompendium.json" unless inflateBaseMonsters changed it.
        val json = GsonBuilder().setPrettyPrinting().create().toJson(monstersList)
        writeFileOnStorage(filename, json)
    }

    private fun runDbDataInflater(monstersList: List<Monster>, listener: AsyncTaskCompletedListener) {
        LoadAllCreaturesFromDB(this@ConverterActivity, null, listener).execute()
    }

    private fun runDbDataInflaterOld(monstersList: List<OldMonster>) {
        LoadAllCreaturesFromDB(this@ConverterActivity, null,
                object : AsyncTaskCompletedListener {
                    // For each challenge group, every old monster with that challenge and a
                    // matching name takes environment, tags and uniqueness from the database row,
                    // where a non-blank isunique counts as unique. Unmatched monsters keep their
                    // values. The map calls serve only their side effects, and the !! throws if a
                    // group some old monster needs has a null array.
                    override fun onMonstersReady(result: List<Pair<String, Array<Creature>?>>) {
                        result.map {
                            val challenge = it.first
                            monstersList.map { monster ->
                                if (monster.challenge == challenge) {
                                    it.second!!.map { dbMonster ->
                                        if (dbMonster.islair.isNotBlank()) {
                                        }
                                        if (monster.name == dbMonster.name) {
                                            monster.environment = dbMonster.environment
                                            monster.groupTags = dbMonster.tags
                                            monster.unique = dbMonster.isunique.isNotBlank()
                                        }
                                    }
                                }
                            }
                        }

                        // Conversion runs only here, inside the callback, because the database
                        // load finishes asynchronously and every match must be applied first.
                        val newMonstersList = oldToNewMonster(monstersList)
                        val json = GsonBuilder().setPrettyPrinting().create().toJson(newMonstersList)
                        AsyncWriteFileOnStorage(filename, json, null)
                    }
                }
        ).execute()
    }

    /**
     * Walks compendium.monster and builds one Monster per entry, appending it to jsonMonsters.
     * Name, cr, type, size, alignment, hp, ac, speed and the six ability scores are read outside
     * any try, so a missing one throws JSONException and stops the whole walk, while monsters
     * already added stay in the list. Each optional section sits in its own try, so a failure
     * there leaves only that field at its default.
     */
    @Throws(JSONException::class)
    private fun runConverter(jsonToConvert: JSONObject?, jsonMonsters: MutableList<Monster>) {
        if (jsonToConvert != null) {
            val compendium = jsonToConvert.getJSONObject("compendium")
            if (compendium != null) {

                val monsters = compendium.getJSONArray("monster")
                if (monsters != null) {
                    for (i in 0 until monsters.length()) {
                        val monstJson = monsters.getJSONObject(i)
                        val monstItem = Monster()
                        monstItem.id = ""

                        val monstName = monstJson.getString("name")
                        monstItem.name = monstName

                        // Example: "forest, hill" gives ["forest", "hill"]; a missing or blank
                        // value gives an empty list.
                        val monstEnv = if (monstJson.has("environment")) {
                            val env = monstJson.getString("environment")
                            if (!env.isNullOrBlank())
                                env.split(", ")
                            else
                                ArrayList<String>()
                        } else {
                            ArrayList<String>()
                        }
                        monstItem.environment = monstEnv

                        val monstCR = monstJson.getString("cr")
                        // A challenge of "l" is stored as "1"; the same substitution is applied to
                        // each ability score below.
                        val adjustedCR = if (monstCR == "l") "1" else monstCR
                        monstItem.challenge = adjustedCR

                        val monstType = monstJson.getString("type")
                        // Example: type "beast, Book" with size "L" and alignment " unaligned"
                        // gives source "Book" and type "Large beast, unaligned". Without a comma
                        // the source is left as is and the whole text goes into the type; a
                        // "Source" trait below can still replace the source.
                        val splitList = monstType.split(",")
                        if (splitList.size > 1)
                            monstItem.source = splitList[1].trim()
                        val monstSize = convertSize(monstJson.getString("size"))

                        monstItem.type = "$monstSize ${splitList[0]}, ${monstJson.getString("alignment").trim()}"

                        // limit = 2 splits at the first space only: "27 (5d8 + 5)" gives HP("27")
                        // with notes "(5d8 + 5)". Notes equal to "()" are dropped, as with AC
                        // below.
                        val monstHpStrings = monstJson.getString("hp").split(" ", limit = 2)
                        val monstHp = HP(monstHpStrings[0])
                        if (monstHpStrings.size > 1 && monstHpStrings[1] != "()") {
                            monstHp.notes = monstHpStrings[1]
                        }
                        monstItem.hp = monstHp

                        val monstAcStrings = monstJson.getString("ac").split(" ", limit = 2)
                        val monstAc = AC(monstAcStrings[0])
                        if (monstAcStrings.size > 1 && monstAcStrings[1] != "()") {
                            monstAc.notes = monstAcStrings[1]
                        }
                        monstItem.ac = monstAc

                        // Example: "30 ft., fly 60 ft." gives ["30 ft.", "fly 60 ft."].
                        val monstSpeed = monstJson.getString("speed").split(", ".toRegex())
                        monstItem.speed = monstSpeed

                        val monstStr = monstJson.getString("str")
                        val adjustedStr = if (monstStr == "l") "1" else monstStr

                        val monstDex = monstJson.getString("dex")
                        val adjustedDex = if (monstDex == "l") "1" else monstDex

                        val monstCon = monstJson.getString("con")
                        val adjustedCon = if (monstCon == "l") "1" else monstCon

                        val monstInt = monstJson.getString("int")
                        val adjustedInt = if (monstInt == "l") "1" else monstInt

                        val monstWis = monstJson.getString("wis")
                        val adjustedWis = if (monstWis == "l") "1" else monstWis

                        val monstCha = monstJson.getString("cha")
                        val adjustedCha = if (monstCha == "l") "1" else monstCha

                        val abilities = Abilities(adjustedStr, adjustedDex, adjustedCon, adjustedInt, adjustedWis, adjustedCha)
                        monstItem.abilities = abilities

                        // The damage and condition lists share one pattern: a missing key throws
                        // JSONException and the catch leaves the field unset, while a blank value
                        // gives an empty list.
                        try {
                            val monstDamageVulnerabilities = ArrayList<String>()
                            val monstDamageVulnerabilitiesString = monstJson.getString("vulnerable")
                            val result = if (!monstDamageVulnerabilitiesString.isNullOrBlank())
                                monstDamageVulnerabilitiesString.split(", ".toRegex())
                            else
                                ArrayList<String>()
                            monstDamageVulnerabilities.addAll(result)
                            monstItem.damageVulnerabilities = monstDamageVulnerabilities
                        } catch (e: JSONException) {
                        } catch (e: IndexOutOfBoundsException) {
                        }

                        try {
                            val monstDamageResistance = ArrayList<String>()
                            val monstDamageResistanceString = monstJson.getString("resist")
                            val result = if (!monstDamageResistanceString.isNullOrBlank())
                                monstDamageResistanceString.split(", ".toRegex())
                            else
                                ArrayList<String>()
                            monstDamageResistance.addAll(result)
                            monstItem.damageResistances = monstDamageResistance
                        } catch (e: JSONException) {
                        } catch (e: IndexOutOfBoundsException) {
                        }

                        try {
                            val monstDamageImmunity = ArrayList<String>()
                            val monstDamageImmunityString = monstJson.getString("immune")
                            val result = if (!monstDamageImmunityString.isNullOrBlank())
                                monstDamageImmunityString.split(", ".toRegex())
                            else
                                ArrayList<String>()
                            monstDamageImmunity.addAll(result)
                            monstItem.damageImmunities = monstDamageImmunity
                        } catch (e: JSONException) {
                        } catch (e: IndexOutOfBoundsException) {
                        }

                        try {
                            val monstConditionImmunity = ArrayList<String>()
                            val monstConditionImmunityString = monstJson.getString("conditionImmune")
                            val result = if (!monstConditionImmunityString.isNullOrBlank())
                                monstConditionImmunityString.split(", ".toRegex())
                            else
                                ArrayList<String>()
                            monstConditionImmunity.addAll(result)
                            monstItem.conditionImmunities = monstConditionImmunity
                        } catch (e: JSONException) {
                        } catch (e: IndexOutOfBoundsException) {
                        }

                        // Each save entry is split at "+": "Dex +5" gives modifier "Dex " with its
                        // trailing space and value "5". An entry without "+" throws
                        // IndexOutOfBoundsException, which drops all saves for this monster, not
                        // just that entry.
                        try {
                            val monstSaves = ArrayList<Save>()
                            val monsterSavesString = monstJson.getString("save")
                            val saveEntries = monsterSavesString.split(", ".toRegex())
                            for (index in saveEntries.indices) {
                                val singleSave = saveEntries[index].split("+")
                                val singleSaveModifier = singleSave[0]
                                val singleSaveValue = singleSave[1]
                                monstSaves.add(
                                        Save(
                                                singleSaveModifier,
                                                singleSaveValue
                                        )
                                )
                            }
                            monstItem.saves = monstSaves
                        } catch (e: JSONException) {
                        } catch (e: IndexOutOfBoundsException) {
                        }

                        try {
                            val monstSkills = ArrayList<Skill>()
                            val monsterSkillsString = monstJson.getString("skill")
                            val skillEntries = monsterSkillsString.split(", ".toRegex())
                            for (index in skillEntries.indices) {
                                // Skills split on " +", so the space goes with the separator:
                                // "Perception +4" gives "Perception" and "4", unlike the saves
                                // above.
                                val singleSkill = skillEntries[index].split(" \\+".toRegex())
                                val singleSkillModifier = singleSkill[0]
                                val singleSkillValue = singleSkill[1]
                                monstSkills.add(
                                        Skill(
                                                singleSkillModifier,
                                                singleSkillValue
                                        )
                                )
                            }
                            monstItem.skills = monstSkills
                        } catch (e: JSONException) {
                        } catch (e: IndexOutOfBoundsException) {
                        }

                        try {
                            val monsterSensesString = monstJson.getString("senses")
                            monstItem.senses = if (!monsterSensesString.isNullOrBlank())
                                monsterSensesString.split(", ")
                            else
                                ArrayList()
                        } catch (e: JSONException) {
                        } catch (e: IndexOutOfBoundsException) {
                        }

                        try {
                            val monsterLanguagesString = monstJson.getString("languages")
                            monstItem.languages = if (!monsterLanguagesString.isNullOrBlank())
                                monsterLanguagesString.split(", ")
                            else
                                ArrayList()
                        } catch (e: JSONException) {
                        } catch (e: IndexOutOfBoundsException) {
                        }

                        // Trait texts are joined with newlines and the last newline is cut off; a
                        // text item without content is skipped. If nothing was gathered the string
                        // is empty, substring(0, -1) throws, and the catch leaves traits unset for
                        // this monster.
                        try {
                            val monstTraits = ArrayList<Blueprint2>()
                            val traits = monstJson.getJSONArray("trait")
                            for (j in 0 until traits.length()) {
                                val trait = traits.getJSONObject(j)
                                val traitName = trait.getString("name")
                                val traitTexts = trait.getJSONArray("text")
                                var traitText = ""
                                for (k in 0 until traitTexts.length()) {
                                    val singleText = traitTexts.getJSONObject(k)
                                    try {
                                        traitText += "${singleText.getString("content")}\n"
                                    } catch (e: JSONException) {
                                    }
                                }
                                traitText = traitText.substring(0, traitText.length - 1)

                                // A trait named "Source" is not kept as a trait; its text replaces
                                // the source taken from the type field.
                                if (traitName == "Source")
                                    monstItem.source = traitText
                                else
                                    monstTraits.add(Blueprint2(traitName, traitText))
                            }
                            monstItem.traits = monstTraits
                        } catch (e: JSONException) {
                        } catch (e: IndexOutOfBoundsException) {
                        }

                        // Actions are joined the same way as traits, including the empty-text
                        // case, but every action is kept whatever its name.
                        try {
                            val monstActions = ArrayList<Blueprint2>()
                            val actions = monstJson.getJSONArray("action")
                            for (j in 0 until actions.length()) {
                                val action = actions.getJSONObject(j)

                                val actionTexts = action.getJSONArray("text")
                                var actionText = ""
                                for (k in 0 until actionTexts.length()) {
                                    val singleText = actionTexts.getJSONObject(k)
                                    try {
                                        actionText += "${singleText.getString("content")}\n"
                                    } catch (e: JSONException) {
                                    }
                                }
                                actionText = actionText.substring(0, actionText.length - 1)
                                val actionName = action.getString("name")
                                monstActions.add(Blueprint2(actionName, actionText))
                            }
                            monstItem.actions = monstActions
                        } catch (e: JSONException) {
                        } catch (e: IndexOutOfBoundsException) {
                        }

                        // Reactions and legendary actions read "text" as one string, not as an
                        // array of content items.
                        try {
                            val monstReactions = ArrayList<Blueprint2>()
                            val reactions = monstJson.getJSONArray("reaction")
                            for (j in 0 until reactions.length()) {
                                val reaction = reactions.getJSONObject(j)
                                val reactionName = reaction.getString("name")
                                val reactionText = reaction.getString("text")
                                monstReactions.add(Blueprint2(reactionName, reactionText))
                            }
                            monstItem.reactions = monstReactions
                        } catch (e: JSONException) {
                        } catch (e: IndexOutOfBoundsException) {
                        }

                        try {
                            val monstLegendaryActions = ArrayList<Blueprint2>()
                            val legendaryActions = monstJson.getJSONArray("legendary")
                            for (j in 0 until legendaryActions.length()) {
                                val legendaryAction = legendaryActions.getJSONObject(j)
                                val actionName = legendaryAction.getString("name")
                                val actionText = legendaryAction.getString("text")
                                monstLegendaryActions.add(Blueprint2(actionName, actionText))
                            }
                            monstItem.legendaryActions = monstLegendaryActions
                        } catch (e: JSONException) {
                        } catch (e: IndexOutOfBoundsException) {
                        }

                        jsonMonsters.add(monstItem)
                    }
                }
            }
        }
    }

    /**
     * Any other letter, or null, falls back to "Medium".
     */
    private fun convertSize(string: String?) =
            when (string) {
                "T" -> "Tiny"
                "S" -> "Small"
                "M" -> "Medium"
                "L" -> "Large"
                "H" -> "Huge"
                "G" -> "Gargantuan"
                else -> "Medium"
            }

    /**
     * Holds the activity for the whole background run and calls the conversion on the worker
     * thread.
     */
    class AsyncJob(private val activity: ConverterActivity) : AsyncTask<Unit, Unit, Unit>() {
        override fun doInBackground(vararg params: Unit?) {
            activity.convertAndSaveCompendium()
        }
    }

    /**
     * Receives challenge groups as pairs of challenge text and a creature array that may be null.
     */
    interface AsyncTaskCompletedListener {
        fun onMonstersReady(result: List<Pair<String, Array<Creature>?>>)
    }

    /**
     * A null terrain means no environment condition is added to the query.
     */
    class LoadAllCreaturesFromDB(
            internal var context: Context,
            internal var terrain: String?,
            internal var asyncTaskCompletedListener: AsyncTaskCompletedListener)
        : AsyncTask<Void, Void, List<Pair<String, Array<Creature>?>>>() {

        override fun doInBackground(vararg voids: Void?): List<Pair<String, Array<Creature>?>> {
            val challengeList = ArrayList<Pair<String, Array<Creature>?>>()

            // Brackets quote the column name [unique?] in SQLite; rows whose value contains
            // "unique" are excluded, along with rows whose sources match neither pattern.
            var selection = "(sources LIKE '%Monster Manual%' OR sources LIKE '%Volo%')" +
                    " AND [unique?] NOT LIKE '%unique%'"

            if (terrain != null) {
                selection += " AND environments LIKE '%$terrain%'"
            }

            val contentResolver = context.contentResolver
            // Returns each challenge that has a matching creature once, ordered by the numeric
            // cast of cr.
            val cursor = contentResolver.query(
                    DbContract.Monsters.URI_CONTENT,
                    arrayOf("DISTINCT cr"),
                    selection, null,
                    "CAST(cr as unsigned)"
            )

            val lowCrList = ArrayList<Pair<String, Array<Creature>?>>()
            while (cursor!!.moveToNext()) {
                val challenge = cursor.getString(cursor.getColumnIndex("cr"))
                // This query filters on cr alone, so each group holds every creature at that
                // challenge, including ones the source, uniqueness and terrain conditions above
                // left out.
                val crSelection = "cr = '${challenge}'"
                val creaturesCursor = contentResolver.query(
                        DbContract.Monsters.URI_CONTENT,
                        null,
                        crSelection, null,
                        null
                )
                // 1/8 -> 0
                // 1/4 -> 1
                // 1/2 -> 2
                when (challenge) {
                    "1/2", "1/4", "1/8" -> lowCrList.add(
                            Pair(
                                    challenge,
                                    MonstersDbUtilities.cursorToCreatureArray(creaturesCursor)
                            )
                    )
                    else -> challengeList.add(Pair(challenge, MonstersDbUtilities.cursorToCreatureArray(creaturesCursor)))
                }
            }
            cursor.close()

            // Moves each low challenge to its slot. With all three present in the order "1/2",
            // "1/4", "1/8", index 0 swaps "1/2" into slot 2 and gives "1/8", "1/4", "1/2", and the
            // later indexes swap in place.
            for (index in 0 until lowCrList.size) {
                val element = lowCrList[index]
                val challenge = element.first
                when (challenge) {
                    "1/8" -> Collections.swap(lowCrList, 0, index)
                    "1/4" -> Collections.swap(lowCrList, 1, index)
                    "1/2" -> Collections.swap(lowCrList, 2, index)
                }
            }
            // Inserted at index 1, after the first entry of the sorted list and ahead of all the
            // others.
            challengeList.addAll(1, lowCrList)
            return challengeList
        }

        /**
         * Runs on the main thread after doInBackground, so the listener's work also happens there.
         */
        override fun onPostExecute(result: List<Pair<String, Array<Creature>?>>) {
            super.onPostExecute(result)
            asyncTaskCompletedListener.onMonstersReady(result)
        }
    }
}
