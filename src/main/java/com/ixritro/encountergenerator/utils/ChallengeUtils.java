/*
 * Rates an encounter as Easy, Medium, Hard or Deadly from a mixed list of creatures. Creatures of
 * faction 0 or 2 count as the party, and their challenge rating is read as a character level;
 * faction 1 creatures are the enemies. Party thresholds are summed from one resource table and
 * enemy XP from another. The enemy total is then scaled by a multiplier picked from the monster
 * and party counts.
 */
package com.ixritro.encountergenerator.utils;

import android.content.Context;
import android.support.v4.util.Pair;

import com.ixritro.encountergenerator.R;
import com.ixritro.encountergenerator.data.Creature;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChallengeUtils {

    /**
     * Returns the rating with {raw XP, modified XP, enemy count}; only the modified XP is compared
     * with the party thresholds.
     */
    public static Pair<String, Integer[]> evaluateEncounterDifficulty(Context context, List<Creature> list) {
        int[] enemyXPStats;
        List<Integer> playersLevel = new ArrayList<>();
        Integer playersMediumLvl;
        Integer playersHardLvl;
        Integer playersDeadlyLvl;
        int divFirstEnemyXP;

        //Gets the faction filter and level of pcs and npcs
        for (Creature creature : list) {
            Integer faction = Integer.parseInt(creature.getFaction());
            if ((faction == 0 || faction == 2)) {
                String challengeRating = creature.getChallengeRating();
                // An unset rating becomes level 0: it still adds one to the party size but adds
                // nothing to the thresholds.
                if (challengeRating.equals(context.getString(R.string.not_defined))) {
                    challengeRating = "0"; //removes String NOT DEFINED in order to set 0 as challenge rating
                }
                playersLevel.add(Integer.parseInt(challengeRating));
            }
        }

        //Receives the correspondent Player's party XP thresholds for the encounter difficulties
        int[] playersThresholds = getPlayersThresholds(context, playersLevel);
        playersMediumLvl = playersThresholds[0];
        playersHardLvl = playersThresholds[1];
        playersDeadlyLvl = playersThresholds[2];

        //Calculates the xp of enemies
        enemyXPStats = getEnemiesXP(context, list, playersLevel.size());
        divFirstEnemyXP = enemyXPStats[1];

        //Opens the threshold range the correspondent player's party XP thresholds
        String difficulty;

        // With no party member above level 0, all three thresholds are 0, so any enemy total of 0
        // or more rates Deadly.
        if (divFirstEnemyXP >= playersDeadlyLvl) {
            difficulty = "Deadly";
        } else if (divFirstEnemyXP >= playersHardLvl) {
            difficulty = "Hard";
        } else if (divFirstEnemyXP >= playersMediumLvl) {
            difficulty = "Medium";
        } else {
            difficulty = "Easy";
        }

        return new Pair<>(difficulty, new Integer[]{enemyXPStats[0], enemyXPStats[1], enemyXPStats[2]});
    }




    /**
     * Each level of 1 or more adds fields 1, 2 and 3 of table row level - 1 to the medium, hard
     * and deadly sums; levels 1 and 3 give row 0 plus row 2. Levels must not exceed the table's
     * row count.
     */
    public static int[] getPlayersThresholds(Context context, List<Integer> playersLevel) {
        int mediumLvl = 0;
        int hardLvl = 0;
        int deadlyLvl = 0;
        String[] xpThresholdByCharacterLevel = context.getResources().getStringArray(R.array.xpThresholdByCharacterLevel);

        for (Integer level : playersLevel) {
            if(level>0) {
                String[] thresholds = xpThresholdByCharacterLevel[level - 1].split(",");
                mediumLvl = mediumLvl + Integer.parseInt(thresholds[1]);
                hardLvl = hardLvl + Integer.parseInt(thresholds[2]);
                deadlyLvl = deadlyLvl + Integer.parseInt(thresholds[3]);
            }
        }

        return new int[]{mediumLvl, hardLvl, deadlyLvl};
    }

    /*
     * returns XP premium of a group of monsters
     */
    /* { 0-XP,
     * 1-MODIFIED_XP,
     * {2-COUNT} } */
    public static int[] getEnemiesXP(Context context, List<Creature> list, int partyCount) {

        int modifiedXP;
        int[] experienceByChallengeList = getExpByChallengeList(context);
        int count = 1;
        int iterator = 0;
        int xp = 0;

        for (Creature creature : list) {
            Integer faction = Integer.parseInt(creature.getFaction());
            String challengeRating = creature.getChallengeRating();

            if (faction == 1
                    && !challengeRating.equals(context.getString(R.string.not_defined))
                    && !challengeRating.equals("0")) {
                iterator = challengeToIterator(challengeRating);

                xp = xp + experienceByChallengeList[iterator];
                count++;
            }
        }

        int monsterCount = count - 1; //count starts at 1
        double multiplier = getXpMultiplier(monsterCount, partyCount, context);
        modifiedXP = (int) (xp * multiplier);

        return new int[]{xp, modifiedXP, monsterCount};
    }

    /**
     * Picks an index into encounterMultipliers: 1 for 0 or 1 monsters, 2 for 2, 3 for 3 to 6, 4
     * for 7 to 10, 5 for 11 to 14 and 6 from 15 up. A party of 1 or 2 raises it by one, 6 or more
     * lowers it, and 0 or 3 to 5 leave it. For example, 4 monsters and 2 players give index 4, and
     * the index can reach 7.
     */
    public static double getXpMultiplier(int monsterCount, int partyCount, Context context) {

        String[] encounterMultipliers = context.getResources().getStringArray(R.array.encounterMultipliers);
        int encounterSizeFactor = 1;

        if (monsterCount > 1) {
            encounterSizeFactor = 2;
        }
        if (monsterCount > 2) {
            encounterSizeFactor = encounterSizeFactor + 1;
        }
        if (monsterCount > 6) {
            encounterSizeFactor = encounterSizeFactor + 1;
        }
        if (monsterCount > 10) {
            encounterSizeFactor = encounterSizeFactor + 1;
        }
        if (monsterCount > 14) {
            encounterSizeFactor = encounterSizeFactor + 1;
        }
        if (partyCount > 0 ) {
            if(partyCount < 3) {
                encounterSizeFactor++;
            } else if (partyCount > 5) {
                encounterSizeFactor--;
            }
        }

        return Double.parseDouble(encounterMultipliers[encounterSizeFactor]);
    }

    /*
     * Returns the Experience Points for each challenge.
     */
    public static int[] getExpByChallengeList(Context context) {
        // The array is indexed by challengeToIterator, so entry 0 holds rating 0, entries 1 to 3
        // the fractions, and 4 onward ratings 1, 2 and up.
        return context.getResources().getIntArray(R.array.experience_by_challenge);
    }

    /*
     *  Receives the challenge int the string format, convert it to the correspondent pos of experience array and finally give the correspondent XP
     */
    public static int getXpByChallenge(Context context, String challenge){
        int[] experienceList = getExpByChallengeList(context);
        return experienceList[challengeToIterator(challenge)];
    }


    /*
     *  Receives the iterator and give back the correspondent challenge output for the user
     */
    public static String iteratorToChallenge(int iterator) {
        // Inverse of challengeToIterator: 0 to 3 map to 0 and the three fractions, and from 4 on
        // the rating is the index minus 3, e.g. 7 gives "4".
        String challenge;
        switch (iterator) {
            case 0:
                challenge = "0";
                break;
            case 1:
                challenge = "1/8";
                break;
            case 2:
                challenge = "1/4";
                break;
            case 3:
                challenge = "1/2";
                break;
            default:
                challenge = String.valueOf(iterator - 3);
                break;
        }

        return challenge;
    }

    /*
     *  Receives the challenge int the string format, convert it to the correspondent pos of experience array and returns the iterator.
     */
    public static int challengeToIterator(String challengeRating) {
                int factor;
                String challengeNumber = "1";

                // Fractions are fixed to number 1 and shifted by 3 - factor: "1/8" gives 1 + 0 =
                // 1, "1/2" gives 1 + 2 = 3, and "0" or the literal "Not Defined" gives 1 - 1 = 0.
                // Whole ratings add 3, so "5" gives 8; other text makes parseInt throw.
                switch (challengeRating) {
                    case "0":
                    case "Not Defined":
                        factor = 4;
                        break;
                    case "1/8":
                        factor = 3;
                        break;
                    case "1/4":
                        factor = 2;
                        break;
                    case "1/2":
                        factor = 1;
                        break;

                    default:
                        factor = 0;
                        challengeNumber = challengeRating;
                }

                return Integer.parseInt(challengeNumber.trim()) + (3 - factor);
    }

    public static Pair<String, Integer> pairFromName(String name) {

        // Splits off a leading count written as "12x ", the form BattleAdapter shows; without it
        // the whole name is kept with a count of 1.
        String[] monsterAndNumber = name.split("\\d+x ");
        Integer number = 1;

        if (monsterAndNumber.length > 1) {
            Pattern pattern = Pattern.compile("(\\d+?)");
            Matcher matcher = pattern.matcher(name);
            String numberString = "";
            // The reluctant pattern matches one digit at a time, and each digit in the whole
            // string is joined in order, so "12x Goblin" builds "12".
            while (matcher.find()) {
                numberString = numberString + matcher.group();
            }
            number = Integer.parseInt(numberString);
            name = monsterAndNumber[1];
        }

        return Pair.create(name, number);
    }

}
