/*
 * Turns monsters-table cursor rows into Creature objects and, on a background thread, groups the
 * matching monsters by challenge rating. LoadCreaturesByCr builds one filter on source book,
 * uniqueness and an optional terrain, queries the distinct ratings under it, then runs one query
 * per rating and converts each result to an array. Fractional ratings are held aside and spliced
 * in ahead of the whole numbers after the first, so the groups run from smallest rating up.
 * onPostExecute hands the finished list to the AsyncTaskCompletedListener on the main thread.
 */
package com.ixritro.encountergenerator.data;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MonstersDbUtilities {
    /**
     * Reads from the cursor's current position until moveToNext fails, so a fresh cursor gives
     * every row and an empty one an empty list. The caller closes the cursor, and every column
     * named here must be in its projection.
     */
    public static List<Creature> cursorToCreatureList(Cursor cursor) {
        List<Creature> creatures = new ArrayList<>();
        while (cursor.moveToNext()) {
            creatures.add(new Creature(
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_NAME)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_CR)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_SIZE)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_TYPE)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_TAGS)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_SECTION)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_ALIGNMENT)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_ENVIRONMENT)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_AC)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_HP)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_INIT)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_ISLAIR)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_ISLEGENDARY)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_ISUNIQUE)),
                    cursor.getString(cursor.getColumnIndex(DbContract.Monsters.COLUMN_SOURCES)),
                    "1", 1, null));
        }
        return creatures;
    }

    public static Creature[] cursorToCreatureArray(Cursor cursor) {
        List<Creature> creatures = cursorToCreatureList(cursor);
        // A zero-length array argument makes toArray allocate one of the right size.
        return creatures.toArray(new Creature[0]);
    }

    //Loads the creatures of each challenge rating into its own array, and collects those arrays into one list
    public static class LoadCreaturesByCr extends AsyncTask<Void, Void, List<Pair<String, Creature[]>>> {
        Context context;
        AsyncTaskCompletedListener asyncTaskCompletedListener;
        /**
         * Substring to match against the environments column; null skips that condition.
         */
        String terrain;

        public LoadCreaturesByCr(Context context, String terrain, AsyncTaskCompletedListener asyncTaskCompletedListener) {
            this.asyncTaskCompletedListener = asyncTaskCompletedListener;
            this.context = context;
            this.terrain = terrain;
        }

        @Override
        protected List<Pair<String, Creature[]>> doInBackground(Void... voids) {
            //Build query
            List<Pair<String, Creature[]>> crCreatures = new ArrayList<>();
            // Keeps rows whose sources mention either book and whose unique? column does not
            // contain "unique"; the brackets quote the column name that ends in "?".
            String selection = "(" + DbContract.Monsters.COLUMN_SOURCES + " LIKE '%Monster Manual%' OR " + DbContract.Monsters.COLUMN_SOURCES + " LIKE '%Volo%')" +
                    " AND [" + DbContract.Monsters.COLUMN_ISUNIQUE + "] NOT LIKE '%unique%'";
            if (terrain != null) {
                // Doubling single quotes keeps the terrain text inside the SQL literal; "arctic"
                // adds environments LIKE '%arctic%', a substring match.
                selection += " AND " + DbContract.Monsters.COLUMN_ENVIRONMENT + " LIKE '%" + terrain.replace("'", "''") + "%'";
            }
            // Putting DISTINCT in the projection yields one row per rating; the sort clause is
            // passed to the provider as raw SQL.
            Cursor crCursor = context.getContentResolver().query(
                    DbContract.Monsters.URI_CONTENT,
                    new String[]{"DISTINCT " + DbContract.Monsters.COLUMN_CR},
                    selection,
                    null,
                    "CAST(" + DbContract.Monsters.COLUMN_CR + " as unsigned)"
            );

            //Loop through each cr and pull creatures based on that cr
            List<Pair<String, Creature[]>> fractionalCrCreatures = new ArrayList<>();
            while (crCursor.moveToNext()) {
                String cr = crCursor.getString(crCursor.getColumnIndex(DbContract.Monsters.COLUMN_CR));

                //Build new query that has selection args for the cr being questioned
                String newCrSelection = selection + " AND " + DbContract.Monsters.COLUMN_CR + " = '" + cr + "'";
                // A null projection returns all columns, which cursorToCreatureList needs to read
                // each one.
                Cursor creatureCursor = context.getContentResolver().query(
                        DbContract.Monsters.URI_CONTENT,
                        null,
                        newCrSelection,
                        null,
                        null
                );

                //Fractional challenge ratings are collected separately
                switch (cr) {
                    // Exact text matches: only these three strings count as fractional; any other
                    // rating, including "0", goes to the main list.
                    case "1/8":
                    case "1/4":
                    case "1/2":
                        fractionalCrCreatures.add(new Pair<String, Creature[]>(cr, cursorToCreatureArray(creatureCursor)));
                        break;
                    default:
                        crCreatures.add(new Pair<String, Creature[]>(cr, cursorToCreatureArray(creatureCursor)));
                }
                // Closed on each pass so no more than one creature cursor is open at once.
                creatureCursor.close();
            }

            crCursor.close();

            //Sort the fractional creatures. Necessary to make list in order of 1/8, 1/4, 1/2, any of
            //which may be missing; their texts compare in the reverse order.
            Collections.sort(fractionalCrCreatures, (a, b) -> b.first.compareTo(a.first));
            // The fractions go right after a leading 0, else first. Example: [0, 1, 2] becomes
            // [0, 1/8, 1/4, 1/2, 1, 2], and [2, 3] becomes [1/8, 1/4, 1/2, 2, 3].
            crCreatures.addAll(!crCreatures.isEmpty() && crCreatures.get(0).first.equals("0") ? 1 : 0, fractionalCrCreatures);

            return crCreatures;
        }

        @Override
        protected void onPostExecute(List<Pair<String, Creature[]>> pairs) {
            super.onPostExecute(pairs);
            // Runs on the main thread; the listener is called without a null check, so the caller
            // must supply one.
            asyncTaskCompletedListener.onMonstersReady(pairs);
        }
    }

    /**
     * Callback that receives the (rating, creatures) pairs once loading finishes.
     */
    public interface AsyncTaskCompletedListener {
        void onMonstersReady(List<Pair<String, Creature[]>> monsters);
    }

}
