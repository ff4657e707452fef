package com.ixritro.encountergenerator.utils;

import android.content.Context;

import com.ixritro.encountergenerator.R;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class GeneratorUtils {

    /**
     * Simulates a dice roll from the provided number of sides through the Random number generation.
     * If the number of sides is 1 or less it returns 1 as a roll result.
     * */
    public static int roll (int diceSides) {
        if (diceSides > 1) {
            Random dice = new Random();

            // nextInt(n) returns 0..n-1, so adding 1 gives 1..n, e.g. 1..20 for a d20.
            return dice.nextInt(diceSides) + 1;
        } else {
            return 1;
        }
    }


    /**
     * Dice roll, but only starting with it zero. I.e. for 1d6 -> range from 0 to 5
     * */
    public static int rollIndex (int diceSides) {
        // Returns 0 when diceSides is 1 or less.
        return roll(diceSides) - 1;
    }


    public static String[] getEncounterTierArray (Context context, int tier) {
        int tierResId;
        switch (tier) {
            default:
            case 0:
                tierResId = 0; //Error
                break;
            case 1:
                tierResId = R.array.encounter_lvl_1to5;
                break;
            case 2:
                tierResId = R.array.encounter_lvl_6to10;
                break;
            case 3:
                tierResId = R.array.encounter_lvl_11to15;
                break;
            case 4:
                tierResId = R.array.encounter_lvl_16to20;
                break;
        }
        return context.getResources().getStringArray(tierResId);
    }

    /**
     * 1st array is the default encounters tables for the Tier
     * 2nd is one exclusive for the level of the player
     * */
    public static List<String[]> getEncounterTable (Context context, int playersLevel) {
        int tier = tierFromLevel(playersLevel);
        String[] encounterTier = getEncounterTierArray(context, tier);
        String defaultEncounterTableRow = encounterTier[0];
        // Index 0 of the tier array is the shared table, and levels 1 to 20 map to indexes 1 to 5
        // within their tier, e.g. level 7 in tier 2 gives 7-5=2.
        String exclusiveEncounterLevelRow = encounterTier[playersLevel-(tier-1)*5];

        return Arrays.asList(defaultEncounterTableRow.split(","), exclusiveEncounterLevelRow.split(","));
    }

    /**
     * Group number: String To Int
     * */
    public static int groupNumberToInt (Context context, String groupRead) {
        // Matches against the app's string resources. Any text that matches none of them counts as
        // 1.
        if (groupRead.equals(context.getString(R.string.two))) {
            return 2;
        } else if (groupRead.equals(context.getString(R.string.three))) {
            return 3;
        } else if (groupRead.equals(context.getString(R.string.four))) {
            return 4;
        } else if (groupRead.equals(context.getString(R.string.five))) {
            return 5;
        } else if (groupRead.equals(context.getString(R.string.many))) {
            return 6;
        }
        return 1;
    }


    /*
     * Divides the quantity by the number of players, rounding up to the next number.
     * E.g.: 13 slots to 4 players = 4 slots/player
     */
    public static int divideAndRoundUp (long creatures, long players) {
        double a = creatures;
        double b = players;

        // Converting to double keeps the fraction for ceil. With 0 players the result is Infinity,
        // which the cast turns into Integer.MAX_VALUE, and 0/0 is NaN, which the cast turns into
        // 0.
        return (int) Math.ceil(a / b);
    }


    private static int tierFromLevel (int level) {
        // Levels 0 or below fall into tier 1, and levels above 20 fall into tier 4.
        return level <= 5 ? 1 : level <= 10 ? 2 : level <= 15 ? 3 : 4;
    }
}
