/*
 * Shared helpers for the encounter generator: dice rolls, stat and bonus arithmetic, sorting and
 * grouping of monsters and hazards, faction colors, pickers, and loading and saving of JSON
 * libraries. Libraries come from bundled raw resources and assets, or from JSON files in a
 * "BlackRed" folder on external storage, and Gson parses them. Monster JSON that fails to parse is
 * converted from the older format and written back. Async loads append into a list the caller owns
 * and report once both sources have arrived. Encounters go to a separate initiative tracker app
 * through an explicit intent, and monster images come from a wiki through one shared Volley queue.
 */
package com.ixritro.encountergenerator.utils

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.design.widget.TextInputEditText
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import biz.kasual.materialnumberpicker.MaterialNumberPicker

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.ixritro.encountergenerator.CODE_IMAGE_PICKER
import com.ixritro.encountergenerator.CODE_REQUEST_WRITE_STORAGE
import com.ixritro.encountergenerator.R
import com.ixritro.encountergenerator.data.AC
import com.ixritro.encountergenerator.data.Creature
import com.ixritro.encountergenerator.data.HP
import com.ixritro.encountergenerator.data.Hazard
import com.ixritro.encountergenerator.data.Monster
import com.ixritro.encountergenerator.data.OddValue
import com.ixritro.encountergenerator.data.OldMonster
import com.ixritro.encountergenerator.data.Values
import com.ixritro.encountergenerator.monstersLibrary.MonstersViewHolder
import com.ixritro.slang.extensions.remove
import com.ixritro.slang.extensions.replace
import com.ixritro.slang.extensions.string

import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Maps each currency to its coin drawable; the when has no else branch, so it covers every Values
 * constant.
 */
fun Values.image(): Int {
	return when (this) {
		Values.CP -> R.drawable.coin_copper
		Values.SP -> R.drawable.coin_silver
		Values.EP -> R.drawable.coin_electrum
		Values.GP -> R.drawable.coins_gold
		Values.PP -> R.drawable.coins_plat
	}
}

/**
 * Checks names case-insensitively in the order CP, SP, EP, GP and returns the first hit, so "15
 * gp" gives GP. A string with none of the four, including an empty one, falls through to PP.
 */
fun String.currency(): Values {
	return when {
		this.contains(Values.CP.name, true) -> Values.CP
		this.contains(Values.SP.name, true) -> Values.SP
		this.contains(Values.EP.name, true) -> Values.EP
		this.contains(Values.GP.name, true) -> Values.GP
		else -> Values.PP
	}
}

/**
 * A null list gives an empty result. CR order turns the fractions 1/8, 1/4 and 1/2 into 0.1, 0.2
 * and 0.3, which keeps them below 1 and in the right order. Any other challenge must parse as a
 * Double.
 */
fun orderMonsterList(list: ArrayList<Monster>?, order: MonsterField): ArrayList<Monster> {
	val orderedList: List<Monster> = when (order) {
		MonsterField.NAME -> list?.sortedWith(Comparator { o1, o2 -> compareValues(o1.name, o2.name) })
		MonsterField.CR -> list?.sortedWith(Comparator
		{ o1, o2 ->
			val cr1: Double = when (o1.challenge) {
				"1/8" -> 0.1
				"1/4" -> 0.2
				"1/2" -> 0.3
				else -> o1.challenge.toDouble()
			}
			// Same fraction mapping as for o1, so both sides compare on one scale; "1/2" (0.3)
			// sorts before "1" (1.0).
			val cr2: Double = when (o2.challenge) {
				"1/8" -> 0.1
				"1/4" -> 0.2
				"1/2" -> 0.3
				else -> o2.challenge.toDouble()
			}
			when {
				cr1 < cr2 -> -1
				cr1 > cr2 -> 1
				else -> 0
			}
		})
	} ?: emptyList()
	return ArrayList(orderedList)
}

/**
 * The CR option sorts hazards by rarity, because hazards are ranked by rarity here.
 */
fun orderHazardList(list: ArrayList<Hazard>, order: MonsterField): ArrayList<Hazard> {
	val orderedList: List<Hazard> = when (order) {
		MonsterField.NAME -> list.sortedWith(Comparator { o1, o2 -> compareValues(o1.name, o2.name) })
		MonsterField.CR -> list.sortedWith(Comparator { o1, o2 -> compareValues(o1.rarity, o2.rarity) })
	}
	return ArrayList(orderedList)
}

/**
 * True when at least one installed activity can handle the intent as a default match.
 */
fun isCallable(intent: Intent, context: Context): Boolean {
	val list = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
	return list.size > 0
}

/**
 * A null context does nothing. Otherwise this opens the tracker, or offers the store page when the
 * tracker is not installed.
 */
fun startInitiativeTracker(context: Context?) {
	context?.let {
		val tracker = getInitiativeTrackerIntent(it)
		if (tracker != null) it.startActivity(tracker)
		else showGetInitiativeTrackerDialog(it)
	}
}

/**
 * Names the tracker's main activity by an explicit component, and returns null when nothing on the
 * device resolves it.
 */
fun getInitiativeTrackerIntent(context: Context): Intent? {
	val initiativeTracker = Intent()
	initiativeTracker.component = ComponentName("com.ixritro.ddinitiative", "com.ixritro.ddinitiative.MainActivity")
	return if (isCallable(initiativeTracker, context)) initiativeTracker
	else null
}

/**
 * The positive button opens the tracker's store listing through a market URI. The neutral button
 * just closes the dialog.
 */
fun showGetInitiativeTrackerDialog(context: Context) {
	AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.title_get_component))
		.setMessage(context.getString(R.string.message_get_initiative_tracker))
		.setPositiveButton(context.getString(R.string.to_store_page)) { _, _ ->
			context.startActivity(Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.ixritro.ddinitiative")))
		}
		.setNeutralButton(context.getString(R.string.action_nope), null)
		.show()
}

/**
 * Each creature becomes a Monster: the full library entry when one matches, otherwise a minimal
 * one built from the creature. The list is sent to the tracker as Gson JSON.
 */
fun runEncounter(context: Context, encounterCreatures: List<Creature>,
                 generalMonsterList: MutableList<Monster>) {
	val tracker = getInitiativeTrackerIntent(context)
	if (tracker != null) {
		val encounterMonsters = ArrayList<Monster>()
		for (creature in encounterCreatures) {
			// May fill generalMonsterList from the libraries the first time, so later calls reuse
			// it.
			val fullMonster: Monster? = monsterLookup(context, creature, generalMonsterList)

			fullMonster?.let {
				// Works on a copy so the renamed entry does not change the shared library list.
				// For three goblins the copy is named "3x Goblin".
				val monsterWithAmount = it.copy()
				val numberOfCreatures = creature.numberOfCreatures
				monsterWithAmount.name = (if (numberOfCreatures > 1) "$numberOfCreatures" + "x " else "") + monsterWithAmount.name
				encounterMonsters.add(monsterWithAmount)
			} ?: run {
				encounterMonsters.add(monsterFromCreature(creature))
			}

		}

		val stringEncounter = Gson().toJson(encounterMonsters)

		// The tracker reads the encounter under this exact extra key, so both sides must use the
		// same string.
		tracker.putExtra("Generated encounter data", stringEncounter)
		context.startActivity(tracker)
	} else {
		showGetInitiativeTrackerDialog(context)
	}
}

/**
 * Gives 1..faces. A face count of 1 or less always gives 1, which also keeps nextInt from getting
 * zero or a negative bound.
 */
fun roll(faces: Int): Int {
	return if (faces > 1) 1 + Random().nextInt(faces)
	else 1
}

/**
 * Zero-based form of roll, giving 0..number-1; a number of 1 or less gives 0.
 */
fun rollIndex(number: Int): Int {
	return roll(number) - 1
}

/**
 * A roll count of zero or less is treated as one roll.
 */
fun roll(faces: Int, bonus: Int, numberOfRolls: Int): Int {
	val nRolls = if (numberOfRolls > 0) numberOfRolls else 1
	// The result is the sum of every roll plus its bonus. For example, two d6 rolls of 3 and 4
	// with bonus 0 give 7.
	var totalRolls = 0
	for (i in 0 until nRolls) {
		totalRolls += roll(faces) + bonus
	}
	// The total is never below the number of rolls. Two rolls with bonus -3 that land 1 and 2 sum
	// to -3, so the result is raised to 2.
	return if (totalRolls >= nRolls) totalRolls else nRolls
}

/**
 * Reads text such as "3x 2d6". The "x" part sets how many times the dice group counts, and the
 * "NdM" part is rolled once. Text without a dice group gives 1.
 */
fun String.roll(): Int {
	var totalRoll = 1
	var numberOfRolls = 1
	// Matches the count after an x, with or without a space ("x3" or "x 3"); the first match wins.
	Regex("([xX]\\d+|[xX] \\d+)").find(this)?.let {
		val text = it.value
		val charsToRemove = mutableListOf(" ", "x", "X")

		// The x and spaces are taken out so only the digits reach toInt.
		numberOfRolls = text.replace(charsToRemove, "").toInt()
	}

	Regex("\\d+[dD]\\d+").find(this)?.let {
		val text = it.value

		val splittedRoll = text.split("d", ignoreCase = true)
		val facesRoll = splittedRoll[1].toInt()
		val numberOfDice = splittedRoll[0].toInt()

		val singleRoll = roll(facesRoll, 0, numberOfDice)
		// One dice total is multiplied, not re-rolled. For "3x 2d6" with dice 3 and 4 the result
		// is 3 * 7 = 21.
		totalRoll = numberOfRolls * singleRoll
	}
	return totalRoll
}

/**
 * Tries the current Monster format first. On a syntax error the array is read as OldMonster,
 * converted, and the converted list is written back as pretty-printed JSON, so the next load
 * parses directly.
 */
fun monstersJsonToList(monsters: JSONArray): ArrayList<Monster> {
	val type = object : TypeToken<List<Monster>>() {}.type
	return try {
		Gson().fromJson<List<Monster>>(monsters.toString(), type) as ArrayList<Monster>
	} catch (e: JsonSyntaxException) {
		val oldMonsters = oldMonstersJsonToList(monsters)
		val newMonsters = oldToNewMonster(oldMonsters) as ArrayList<Monster>
		val monstersJson = GsonBuilder().setPrettyPrinting().create().toJson(newMonsters)
		AsyncWriteMonsterList(monstersJson).execute()
		return newMonsters
	}
}

fun oddValuesJsonToList(jsonArray: JSONArray): ArrayList<OddValue> {
	val type = object : TypeToken<ArrayList<OddValue>>() {}.type
	return Gson().fromJson<ArrayList<OddValue>>(jsonArray.toString(), type)
}

fun hazardsJsonToList(jsonArray: JSONArray): ArrayList<Hazard> {
	val type = object : TypeToken<ArrayList<Hazard>>() {}.type
	return Gson().fromJson<ArrayList<Hazard>>(jsonArray.toString(), type)
}

/**
 * Parses the older monster layout, whose Environment is one string and not a list.
 */
fun oldMonstersJsonToList(monsters: JSONArray): List<OldMonster> {
	val type = object : TypeToken<List<OldMonster>>() {}.type
	return Gson().fromJson<List<OldMonster>>(monsters.toString(), type)
}

/**
 * Keeps monsters whose environment list contains the given value, skipping challenge "0". It
 * groups them by challenge string and sorts the groups by ascending CR, using the same fraction
 * mapping as orderMonsterList.
 */
fun filterByEnvironment(monsters: List<Monster>, environment: String): List<Pair<String, List<Monster>>> {
	val pairs = ArrayList<Pair<String, MutableList<Monster>>>()
	for (monster in monsters) {
		if (monster.environment.contains(environment) && monster.challenge != "0") {
			// A linear search over the groups; a new group starts the first time a challenge
			// string appears.
			val pair = pairs.firstOrNull { it.first == monster.challenge }
			if (pair?.second != null) pair.second.add(monster)
			else pairs.add(Pair(monster.challenge, arrayListOf(monster)))
		}
	}
   
	pairs.sortWith(Comparator { o1, o2 ->
		val cr1: Double = when (o1.first) {
			"1/8" -> 0.1
			"1/4" -> 0.2
			"1/2" -> 0.3
			else -> o1.first.toDouble()
		}
		val cr2: Double = when (o2.first) {
			"1/8" -> 0.1
			"1/4" -> 0.2
			"1/2" -> 0.3
			else -> o2.first.toDouble()
		}
		when {
			cr1 < cr2 -> -1
			cr1 > cr2 -> 1
			else -> 0
		}
	})
	return pairs
}

/**
 * Groups by exact challenge string, in order of first appearance, with no sorting and no
 * filtering.
 */
fun monstersListToCrList(monsters: List<Monster>): List<Pair<String, List<Monster>>> {
	val pairs = ArrayList<Pair<String, MutableList<Monster>>>()
	for (monster in monsters) {
		pairs.firstOrNull { it.first == monster.challenge }?.second?.add(monster)
				?: pairs.add(Pair(monster.challenge, arrayListOf(monster)))
	}
	return pairs
}

/**
 * Integer division turns a score into a modifier: 15 gives 7 - 5 = 2, and 9 gives 4 - 5 = -1.
 * Negative scores give 0.
 */
fun bonusFromStat(statValue: Int): Int {
	return if (statValue >= 0) {
		(statValue / 2) - 5
	} else {
		0
	}
}

/**
 * Inverse of bonusFromStat, giving the even score for a modifier: +3 gives 16 and -2 gives 6.
 */
fun statFromBonus(bonusValue: Int): Int {
	return if (bonusValue >= 0) {
		10 + (2 * bonusValue)
	} else {
		val stat = 10 - (2 * abs(bonusValue))
		// Scores are held at 1 or more, so -6, which would give -2, returns 1.
		return if (stat < 1) 1
		else stat
	}
}

/**
 * Adds a plus sign only above zero, so 0 shows as "0". normalizeBonus shows it as "+0".
 */
fun normalizeNumber(number: Int): String {
	return if (number > 0) "+$number" else "$number"
}

fun statToBonus(statValue: String): String {
	// A blank score counts as 0, which bonusFromStat turns into "-5". Any other text must parse as
	// an Int.
	val number = if (statValue.isNotBlank()) statValue.toInt() else 0
	val bonus = bonusFromStat(number)
	return normalizeNumber(bonus)
}

// One queue for every image search, started at the first one.
private var wikiQueue: RequestQueue? = null

/**
 * Needs two wiki requests in a row. The search takes the first item's article id, then the article
 * details give its thumbnail, resized to the width chosen in preferences. id and holder go back
 * unchanged to the callback so the caller can match the answer to its row.
 */
fun searchWikiForImage(context: Context,
					   monsterName: String,
					   callback: VolleyCallback<RecyclerView.ViewHolder>,
					   holder: MonstersViewHolder?, id: Int) {
	// Built lazily on the application context, so the shared queue does not keep an activity
	// alive.
	val queue = wikiQueue ?: Volley.newRequestQueue(context.applicationContext).also { wikiQueue = it }
	val cleanName = cleanNameForGoodResults(monsterName)
	val subName = cleanNameForSearch(cleanName)
	val searchUrl = context.string(R.string.url_wiki_base) + context.string(R.string.url_wiki_searchquery) +
			subName + "&limit=1&batch=1&namespaces=0%2C14"
	Log.d("SearchImage", searchUrl)
	val searchRequest = StringRequest(Request.Method.GET, searchUrl,
			Response.Listener { response ->
				try {
					val jsonResponse = JSONObject(response)
					// Only the first search hit is used, because the search asks for limit=1.
					val jsonObject = jsonResponse.getJSONArray("items").get(0) as JSONObject
					val articleId = jsonObject.getInt("id")
					val wikiUrl = context.string(R.string.url_wiki_base) +
							context.string(R.string.url_wiki_article) + articleId +
							"&abstract=0"
					val articleRequest = StringRequest(Request.Method.GET, wikiUrl,
							Response.Listener { response ->
								try {
									val quality = getQualityFromPreferences(context)
									val jsonResponse = JSONObject(response)
									val items = jsonResponse.getJSONObject("items")
									var thumbnail = items.getJSONObject(articleId.toString()).getString("thumbnail")
									// A thumbnail containing "null" means the article has no
									// image; the text itself is passed to onVolleyError.
									if (thumbnail.contains("null", true)) {
										callback.onVolleyError(thumbnail, id, holder)
										return@Listener
									}
									// Keeps the image URL before "/window" and appends a
									// scale-to-width segment. With the default quality that gives
									// ".../scale-to-width/600".
									val urlSplatted = thumbnail.split(Regex("/window")).dropLastWhile { it.isEmpty() }.toTypedArray()
									thumbnail = urlSplatted[0] + "/scale-to-width/" + quality
									callback.onVolleySuccess(thumbnail, id, holder)
								} catch (e: JSONException) {
									e.printStackTrace()
									callback.onVolleyError("", id, holder)
								}
							},
							Response.ErrorListener {
								Log.d("Connection error", "404?")
								callback.onVolleyError("", id, holder)
							})
					queue.add(articleRequest)
				} catch (e: JSONException) {
					e.printStackTrace()
					callback.onVolleyError("", id, holder)
				}
			},
			Response.ErrorListener {
				Log.d("Connection error", "404?")
				callback.onVolleyError("", id, holder)
			})
	queue.add(searchRequest)
}

/**
 * Removes the "giant" prefix, or the age category of a dragon, to get better search results.
 */
fun cleanNameForGoodResults(monsterName: String): String {
   return when {
      monsterName.startsWith("giant", true) -> monsterName.remove("giant", ignoreCase = true).trim()
      monsterName.contains("Dragon") -> monsterName.remove("Ancient", "Adult", "Young", "Wyrmling", ignoreCase = true)
      else -> monsterName
   }
}

/**
 * "Lycanthrope (Werewolf)" splits on " (" and searches for "Werewolf". Spaces become '+' for the
 * query string.
 */
private fun cleanNameForSearch(monsterName: String): String {
	val subName = monsterName.split(Regex(" \\(")).dropLastWhile { it.isEmpty() }.toTypedArray()
	return if (subName.size > 1) subName[1].replace(")", "").replace(" ", "+") else monsterName.replace(" ", "+") // For monsters with specific sub species
}

/**
 * Same sub-species rule as cleanNameForSearch without the '+' encoding. monsterLookup matches
 * library names with it.
 */
fun cleanName(monsterName: String): String {
	val subName = monsterName.split(Regex(" \\(")).dropLastWhile { it.isEmpty() }.toTypedArray()
	return if (subName.size > 1) subName[1].replace(")", "") else monsterName // For monsters with specific sub species
}

/**
 * The stored preference is a numeric string, "2" by default. The width is (level + 1) * 200, so
 * the default gives 600.
 */
internal fun getQualityFromPreferences(context: Context): Int {
	val preferences = PreferenceManager.getDefaultSharedPreferences(context)
	val imgQuality = preferences.getString(context.getString(R.string.pref_key_img_quality), "2").toInt()
	val scaleToWidth = 200
	return (imgQuality+1) * scaleToWidth
}

fun getExpByChallengeList(context: Context): IntArray {
	return context.resources.getIntArray(R.array.experience_by_challenge)
}

/**
 * Maps a CR string to a position: "0" and "N/D" give 0, "1/8" gives 1, "1/4" gives 2, "1/2" gives
 * 3, and a whole number n gives n + 3, so "5" gives 8. Any other string must be an integer, or
 * parseInt throws.
 */
fun challengeToIterator(challenge: String): Int {
	val group = when (challenge) {
		"0" -> 4
		"1/2" -> 1
		"1/4" -> 2
		"1/8" -> 3
		"N/D" -> 4
		"n/d" -> 4
		else -> 0
	}
	val cr = if (group == 0) Integer.parseInt(challenge) else 1
	val level = 3+cr-group
	Log.d("Challenge iterator", level.toString())
	return level
}

/**
 * Factions 0 to 4 each map to an accent color; any other value gives transparent white. The three
 * functions below follow the same mapping with other shades.
 */
fun getColorAccentByFaction(context: Context, factionInt: Int): Int {
	return when (factionInt) {
		0 -> getColorResource(context, R.color.factionGreenAccent)
		1 -> getColorResource(context, R.color.factionRedAccent)
		2 -> getColorResource(context, R.color.factionBlueAccent)
		3 -> getColorResource(context, R.color.factionYellowAccent)
		4 -> getColorResource(context, R.color.factionPurpleAccent)
      else -> getColorResource(context, R.color.colorTransparentWhite)
	}
}

fun getColorByFaction(context: Context, factionInt: Int): Int {
	return when (factionInt) {
		0 -> getColorResource(context, R.color.factionGreen)
		1 -> getColorResource(context, R.color.colorAccent)
		2 -> getColorResource(context, R.color.factionBlue)
		3 -> getColorResource(context, R.color.factionYellow)
		4 -> getColorResource(context, R.color.factionPurple)
      else -> getColorResource(context,R.color.colorTransparentWhite)
	}
}

fun getDarkColorByFaction(context: Context, factionInt: Int): Int {
	return when (factionInt) {
		0 -> getColorResource(context, R.color.factionDarkGreen)
		1 -> getColorResource(context, R.color.factionDarkRed)
		2 -> getColorResource(context, R.color.factionDarkBlue)
		3 -> getColorResource(context, R.color.factionDarkYellow)
		4 -> getColorResource(context, R.color.factionDarkPurple)
      else -> getColorResource(context,R.color.colorTransparentWhite)
	}
}

fun getTraspColorByFaction(context: Context, factionInt: Int): Int {
	return when (factionInt) {
		0 -> getColorResource(context, R.color.factionTranspGreen)
		1 -> getColorResource(context, R.color.factionTranspRed)
		2 -> getColorResource(context, R.color.factionTranspBlue)
		3 -> getColorResource(context, R.color.factionTranspYellow)
		4 -> getColorResource(context, R.color.factionTranspPurple)
      else -> getColorResource(context,R.color.colorTransparentWhite)
	}
}

fun getColorResource(context: Context, colorResourceId: Int): Int {
	return ContextCompat.getColor(context, colorResourceId)
}

/**
 * The picker counts from 1, so value - 1 is the index of the chosen entry in values.
 */
fun startArrayPicker(context: Context, values: List<String>,
                     listener: PickerSelectedListener, title: String = "") {
	val listSize = values.size
	val picker = MaterialNumberPicker.Builder(context)
			.minValue(1)
			.maxValue(listSize)
			.defaultValue(1)
			.backgroundColor(ContextCompat.getColor(context, R.color.colorTransparentWhiteLight))
			.separatorColor(ContextCompat.getColor(context, R.color.colorAccent))
			.textColor(ContextCompat.getColor(context, R.color.white))
			.textSize(20f)
			.enableFocusability(false)
			.wrapSelectorWheel(true)
			.build()
	val displayedValues = values.toTypedArray()
	picker.displayedValues = displayedValues
	AlertDialog.Builder(context)
			.setView(picker)
			.setPositiveButton(context.getString(android.R.string.ok)
			) { _, _ -> listener.onPickerSelection(displayedValues[picker.value - 1], picker.value - 1) }
			.show()
}

fun normalizeBonus(bonus: Int): String {
	return if (bonus >= 0) "+$bonus" else "$bonus"
}

fun getArray(context: Context, id: Int): List<String> {
	val values = context.resources.getStringArray(id)
	return values.toMutableList()
}

/**
 * Reports the field's text only when it loses focus, not on each keystroke, so the callback sees
 * the finished edit.
 */
fun TextInputEditText.setTextChangeWatcher(
		onTextChanged: (text: String) -> Unit,
		position: Int) {
	var lastFocusedPosition = -1
	onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
		if (!hasFocus) {
			lastFocusedPosition = -1
			onTextChanged.invoke(this.text.toString())
		}
	}
}

/**
 * Whole seconds since the epoch divided by a random 1..1000. Two ids made close together can be
 * equal.
 */
fun generateNewId(): String {
	return  (Calendar.getInstance().timeInMillis / 1000 / roll(1000)).toString()
}

fun requestWritePermission(activity: Activity): Boolean {
	// This returns true only if permission was already granted. When it asks, it returns false at
	// once. The answer arrives later in onRequestPermissionsResult with CODE_REQUEST_WRITE_STORAGE.
	return if (!hasWritePermission(activity)) {
		ActivityCompat.requestPermissions(activity,
				arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
				CODE_REQUEST_WRITE_STORAGE)
		false
	} else {
		true
	}
}

/**
 * Checks the permission without asking for it, unlike requestWritePermission.
 */
fun hasWritePermission(context: Context) = ContextCompat.checkSelfPermission(context,
		Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

fun writeMonstersList(stringMonster: String) {
	val filename = "myMonsters.json"
	writeFileOnStorage(filename, stringMonster)
}

/**
 * Writes into the external "BlackRed" folder. FileWriter replaces any earlier content, and any
 * exception is printed and not passed to the caller.
 */
fun writeFileOnStorage(filename: String, content: String) {
	val directory = getExternalDirectory()
	try {
		val file = File(directory, filename)
		file.createNewFile()
		val writer = FileWriter(file)
		writer.write(content)
		writer.close()
	} catch (e: Exception) {
		e.printStackTrace()
	}
}

fun fileExists(filename: String): Boolean {
	val file = File(getExternalDirectory(), filename)
	return file.exists()
}

/**
 * An inputStream, when given, is read in place of path. Null comes back only when both are missing
 * or context is null. readLine drops line breaks, so lines are joined with no separator, and after
 * an IOException the text read so far is returned.
 */
private fun readTextFromFile(path: Uri?, context: Context?, inputStream: InputStream? = null): String? {
	if (path == null && inputStream == null || context == null) return null
	var reader: BufferedReader? = null
	val text = StringBuilder()
	try {
		val inputStr = inputStream ?: context.contentResolver.openInputStream(path)!!
		reader = BufferedReader(InputStreamReader(inputStr))
		var line: String? = reader.readLine()
		while (line != null) {
			text.append(line)
			line = reader.readLine()
		}
	} catch (e: IOException) {
		e.printStackTrace()
	} finally {
		try {
			reader?.close()
		} catch (e: IOException) {
			e.printStackTrace()
		}
	}
	return text.toString()
}

/**
 * An already-filled target is reported at once. Otherwise the bundled library and the user's
 * monsters load in parallel, and each adds into the same target.
 */
fun loadLibraries(activity: Activity,
                  target: MutableList<Monster>,
                  listener: LibrariesLoadedListener?) {
	if (target.isNotEmpty()) listener?.onLibrariesLoaded(target as ArrayList<Monster>)
	else {
		val loadModulesDone = AtomicInteger()
		AsyncLoadMonstersLibrary(object : AsyncJsonListener {
			override fun onJsonReady(result: JSONArray) {
				publishResult(listener, loadModulesDone, result, target)
			}
		}).execute(activity)

		AsyncLoadMyMonsters(object : AsyncJsonListener {
			override fun onJsonReady(result: JSONArray) {
				publishResult(listener, loadModulesDone, result, target)
			}
		}).execute(activity)
	}
}

/**
 * The shared counter makes the listener fire only after the second source arrives, in either
 * order.
 */
private fun publishResult(listener: LibrariesLoadedListener?,
                          loadModulesDone: AtomicInteger,
                          result: JSONArray, target: MutableList<Monster>) {
	target.addAll(monstersJsonToList(result))
	if (loadModulesDone.incrementAndGet() == 2) {
		listener?.onLibrariesLoaded(target as ArrayList<Monster>)
	}
}

fun loadHazardLibraries(context: Context, listener: HazardsLoadedListener) {
	val target = ArrayList<Hazard>()
	val loadModulesDone = AtomicInteger()
    
    val locale = Locale.getDefault().toString()
    // Any default locale containing "pt" gets the Portuguese hazard resource.
    val hazardsResId: Int = if (locale.contains("pt", true)) R.raw.hazards_pt else R.raw.hazards
	AsyncLoadLibrary(hazardsResId) { hazards ->
		publishResult(target, hazardsToList(hazards), loadModulesDone, listener)
	}.execute(context)
	
	// A blank or missing user file becomes an empty array, so this source still counts toward the
	// two.
	AsyncLoadJson(context, ::loadMyHazards) { result ->
		val myHazards = hazardsJsonToList(
			if (result.isNotBlank()) JSONArray(result) else JSONArray()
		)
		publishResult(target, myHazards, loadModulesDone, listener)
	}
}

/**
 * Same two-source rule as the monster publishResult: hazards collect in target and are reported on
 * the second arrival.
 */
private fun publishResult(target: MutableList<Hazard>,
                          hazards: List<Hazard>,
                          loadModulesDone: AtomicInteger,
                          listener: HazardsLoadedListener) {
	target.addAll(hazards)
	if (loadModulesDone.incrementAndGet() == 2) listener.onHazardsLoaded(target as ArrayList<Hazard>)
}

fun writeHazardsList(stringHazard: String) {
	val filename = "myHazards.json"
	writeFileOnStorage(filename, stringHazard)
}

/**
 * The compendium from external storage is used only when it exists and write permission was
 * already granted. If permission is missing, a request is started and the bundled library is
 * returned this time.
 */
fun loadMonstersLibraries(activity: Activity): JSONArray? {
	return if (fileCompendiumExist() && requestWritePermission(activity)) {
		val library = loadCompendium(activity)
		if (library.isNotBlank()) JSONArray(library)
		else JSONArray()
	} else loadJSONLibrary(activity)
}

fun loadJSONLibrary(context: Context?, resource: Int = R.raw.monsters_base): JSONArray? {
	context ?: return null
	return JSONArray(loadLibrary(context, resource))
}

/**
 * The buffer is sized from available() and filled with one read, then decoded as UTF-8. An
 * IOException gives null.
 */
fun loadLibrary(context: Context, resource: Int): String? {
	return try {
		val inputStream = context.resources.openRawResource(resource)
		val size = inputStream.available()
		val buffer = ByteArray(size)
		inputStream.read(buffer)
		inputStream.close()
		String(buffer, Charset.forName("UTF-8"))
	} catch (ex: IOException) {
		ex.printStackTrace()
		null
	} catch (ex: JSONException) {
		ex.printStackTrace()
		null
	}
}

/**
 * Each call creates the folder if needed, so callers may assume it exists.
 */
private fun getExternalDirectory(): File {
	val root = File(Environment.getExternalStorageDirectory(), "BlackRed")
	root.mkdirs()
	return root
}

fun getLibraryDirectory(context: Context): File {
	val root = File(context.filesDir, "library")
	root.mkdirs()
	return root
}

/**
 * Picks the odd-values asset from the default locale: "pt", then "ru", else the default file.
 */
fun loadOddValues(context: Context): String {
    val locale = Locale.getDefault().toString()
    val oddValuesLang: String = when {
        locale.contains("pt", true) -> "odd_values_pt.json"
        locale.contains("ru", true) -> "odd_values_ru.json"
        else -> "odd_values.json"
	}
	return readTextFromFile(null, context, context.assets.open(oddValuesLang))
			?: ""
}

fun loadOddValuesAsync(context: Context, listener: (ArrayList<OddValue>) -> Unit) {
	AsyncLoadJson(context, ::loadOddValues) { result ->
		val oddValues = oddValuesJsonToList(JSONArray(result))
		listener.invoke(oddValues)
	}
}

fun loadCompendium(context: Context): String {
	return loadJsonFile(context, "monstersCompendium.json")
}

fun fileCompendiumExist(): Boolean {
	return fileExist("monstersCompendium.json")
}

private fun fileExist(filename: String): Boolean {
	val file = File(getExternalDirectory(), filename)
	return file.exists()
}

fun loadJsonFile(context: Context, filename: String): String {
	val compendiumFile = File(getExternalDirectory(), filename)
	val uriFile = Uri.fromFile(compendiumFile)
	return readTextFromFile(uriFile, context) ?: ""
}

/**
 * The three loaders below read fixed file names from the external folder. A missing or unreadable
 * file gives whatever readTextFromFile returns, or "".
 */
fun loadMyMonsters(context: Context): String {
	return loadJsonFile(context, "myMonsters.json")
}

fun loadMyHazards(context: Context): String {
	return loadJsonFile(context, "myHazards.json")
}

fun loadAdventure(context: Context): String {
	return loadJsonFile(context, "adventureAutosave.json")
}

fun adventureExists(): Boolean {
    return fileExists("adventureAutosave.json")
}

fun hideKeyboard(view: View) {
	val imm = view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
	imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun monsterFromCreature(creature: Creature): Monster {
	return monsterFromCreature(creature, true)
}

/**
 * For three goblins with showCreatureNumber the name becomes "3x Goblin". The creature's
 * initiative bonus is stored as a score, so "2" becomes "14", and AC and HP get empty
 * descriptions.
 */
fun monsterFromCreature(creature: Creature, showCreatureNumber: Boolean): Monster {
	val creatureNumber = if (showCreatureNumber && creature.numberOfCreatures > 1)
		"${creature.numberOfCreatures}x "
	else ""
	val name = creatureNumber + creature.name
	val cr = creature.challengeRating
	val init = statFromBonus(creature.init.toInt()).toString()
	val ac = AC(creature.ac, "")
	val hp = HP(creature.hp, "")
	val type = "${creature.size} ${creature.type}, ${creature.alignment}"
	return Monster("", name, cr, init, ac, hp, type)
}

/**
 * Fills an empty monsterList from the bundled library and then the user's monsters. A user file
 * that is not valid JSON, such as an empty one, is skipped.
 */
fun monsterLookup(context: Context, creature: Creature, monsterList: MutableList<Monster>): Monster? {
	if (monsterList.isEmpty()) {
		monsterList.addAll(monstersJsonToList(loadJSONLibrary(context)!!))
		try {
			val myMonstersJson = JSONArray(loadMyMonsters(context))
			monsterList.addAll(monstersJsonToList(myMonstersJson))
		} catch (e: JSONException) {
			e.printStackTrace()
		}
	}

	// Compares the creature's sub-species name, for example "Werewolf" from "Lycanthrope
	// (Werewolf)", with library names exactly and case-sensitively.
	return monsterList.find { TextUtils.equals(cleanName(creature.name), it.name) }
}

/**
 * Round-trips through Monster objects to sort by name, then back to a JSONArray.
 */
@Throws(JSONException::class)
fun sortMonstersJsonArray(monstersArray: JSONArray): JSONArray {
	val monsters = monstersJsonToList(monstersArray)
	return JSONArray(Gson().toJson(sortMonstersList(monsters)))
}

fun sortMonstersList(monstersList: List<Monster>): List<Monster> {
	val newList = ArrayList<Monster>()
	newList.addAll(monstersList.sortedWith(Comparator
	{ o1, o2 -> compareValues(o1.name, o2.name) }))
	return newList
}

fun sortHazardsJsonArray(hazards: JSONArray): JSONArray {
	val hazardsList = hazardsJsonToList(hazards)
	return JSONArray(Gson().toJson(sortHazardsList(hazardsList)))
}

fun sortHazardsList(hazards: List<Hazard>): List<Hazard> {
	val newList = ArrayList<Hazard>()
	newList.addAll(hazards.sortedWith(Comparator
	{ o1, o2 -> compareValues(o1.name, o2.name) }))
	return newList
}

/**
 * Turns the old comma-and-space Environment string into a list, so "forest, hill" becomes
 * ["forest", "hill"] and a blank one becomes []. The JSON is then read as a Monster.
 */
fun oldToNewMonster(monstersList: List<OldMonster>): List<Monster> {
	return monstersList.map {
		val jsonObject = JsonParser().parse(Gson().toJson(it)).asJsonObject
		val environment = jsonObject["Environment"].asString
		val newEnvironment =
				if (environment.isNotBlank()) environment.split(", ")
				else ArrayList()

		jsonObject.remove("Environment")
		jsonObject.add("Environment", JsonParser().parse(Gson().toJson(newEnvironment)))

		Gson().fromJson(jsonObject.toString(), Monster::class.java)
	}
}

/**
 * Only shows a toast when the launching intent carries a non-blank URI.
 */
fun checkImportIntent(activity: Activity) {
	val intent = activity.intent
	val uri = intent.data
	if (uri != null) {
		val stringUri = uri.toString()
		if (stringUri.isNotBlank()) {
			Toast.makeText(activity, "Importing files...", Toast.LENGTH_SHORT).show()
		}
	}
}

/**
 * KitKat and later use the document picker. Older versions use GET_CONTENT limited to openable
 * items.
 */
fun startImagePicker(activity: Activity) {
	val intent = Intent()
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		intent.action = Intent.ACTION_OPEN_DOCUMENT
	} else {
		intent.action = Intent.ACTION_GET_CONTENT
		intent.addCategory(Intent.CATEGORY_OPENABLE)
	}
	intent.type = "image/*"
	
	// Verify the intent will resolve to at least one activity
	if (intent.resolveActivity(activity.packageManager) != null) {
		// CODE_IMAGE_PICKER identifies this result in onActivityResult.
		activity.startActivityForResult(intent, CODE_IMAGE_PICKER)
	}
}

fun View.slideAndHide(root: ViewGroup) {
	this.visibility = View.GONE
}

/**
 * True when the last character is a Unicode letter.
 */
fun String.lastCharIsLanguage(): Boolean {
    return "[\\p{L}]$".toRegex().containsMatchIn(this)
}

fun String.lastCharNotLanguage(): Boolean {
   return !this.lastCharIsLanguage()
}

/**
 * Finds runs of characters that are neither letters nor apostrophes, so "O'Brien" has no matches.
 */
fun String.findSpecialCharacters(): Sequence<MatchResult> {
   return "[^\\p{L}']+".toRegex().findAll(this)
}

/**
 * "Orc, War-Chief!" has the runs ", ", "-" and "!". With the default replacement it becomes
 * "OrcWarChief", and the result is trimmed.
 */
fun String.replaceSpecialChars(replacement: String = ""): String {
    var newString = this

    val matches = this.findSpecialCharacters()

    for (match in matches) {
        newString = newString.replace(match.value, replacement)
    }

    return newString.trim()
}
