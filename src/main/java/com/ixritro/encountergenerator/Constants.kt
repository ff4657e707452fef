/*
 * Shared compile-time constants for the app's activities: request codes for activity results and
 * permissions, storage folder and JSON file names, intent and bundle extra keys, wiki search
 * parameters, and the package and class names of the initiative tracker app that intents are aimed
 * at.
 */
package com.ixritro.encountergenerator

// intent codes
const val CODE_MONSTER_RESULT = 7269
const val CODE_MONSTER_SHEET = 9462
const val CODE_IMAGE_PICKER = 5316
/**
 * This shares the value of CODE_MONSTER_RESULT, so a result returned under either name matches
 * both in a request-code check.
 */
const val CODE_MONSTER_CREATOR = CODE_MONSTER_RESULT
const val CODE_REQUEST_WRITE_STORAGE = 122
const val CODE_MONSTER_LIBRARY = 8256
const val CODE_TRAVEL_DAY = 5761
const val CODE_HAZARD_RESULT = 7942

// files and folders
const val FOLDER_NAME = "BlackRed"
const val INTERNAL_FOLDER_NAME = "library"

// json names
const val  COMPENDIUM_FILENAME = "monstersCompendium.json"
const val  MY_MONSTERS_FILENAME = "myMonsters.json"
const val  ADVENTURE_FILENAME = "adventureAutosave.json"
const val  MY_HAZARDS_FILENAME = "myHazards.json"

// key bundles
const val KEY_MONSTER = "monster data"
/**
 * This holds the same string as KEY_MONSTER, so an extra written under one key is read back under
 * the other.
 */
const val KEY_MONSTER_OBJECT = "monster data"
const val KEY_HAZARD_OBJECT = "hazard data"
const val KEY_TRAVEL_DAY = "travel day"
const val KEY_HAZARD_AUTOSAVE = "hazard auto save"
const val KEY_MONSTER_AUTOSAVE = "monster auto save"
const val KEY_MONSTER_JSON = "my monsters list json data"
const val KEY_MYLIST_PREFERENCES = "custom monsters sharedpreferences"
const val KEY_ADVENTURE_EDITABLE = "adventure is editable"
const val KEY_ENCOUNTER = "Generated encounter data"
const val KEY_ENCOUNTER_CREATION_DATA = "encounter creation data"

/**
 * Unlike the other values in this file, this is a count and not a code or key.
 */
const val NEWMON_PAGE_NUMBER = 5

// wiki search parameters
const val MIN_ARTICLE_QUALITY = "&minArticleQuality=10"
const val SCALE_TO_WIDTH = "scale-to-width"

// Intent targets
const val PKG_INIT_TRACKER = "com.ixritro.ddinitiative"
const val PKG_INIT_TRACKER_BATTLE = "com.ixritro.ddinitiative.MainActivity"

const val COMPENDIUM_LINK = "https://docs.example/compendium/README.md"
