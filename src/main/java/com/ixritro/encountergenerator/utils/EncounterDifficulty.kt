package com.ixritro.encountergenerator.utils

/**
 * The difficulty attributed to an Encounter
 */
enum class EncounterDifficulty {
    /**
     * An encounter that won't kill anyone or deplete any resources, maybe not even challenging but
     * still valued from a decoration point of view
     */
    DIFF_EASY,

    /**
     * A normal encounter. Not easy, not hard, the heart of the game
     */
    DIFF_MEDIUM,

    /**
     * A challenging fight. Way hard for the party, rookie creatures might die, resources such as
     * spell slots shall be depleted
     */
    DIFF_HARD,

    /**
     * Climatic fight. Rememberable TPK experience. The story won't continue until the situations
     * is somehow resolved
     */
    DIFF_DEADLY,

    /**
     * Use this value to let the app pick a difficulty randomly
     */
    RANDOM
}
