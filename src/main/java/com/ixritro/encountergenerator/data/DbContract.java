/*
 * Holds the content provider authority, the content Uri of the monsters table and that table's
 * column names, so the queries and the row-to-Creature mapping in MonstersDbUtilities use one set
 * of strings. Implementing BaseColumns adds the standard _ID column name.
 */
package com.ixritro.encountergenerator.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class DbContract {
    static final String AUTHORITY = "com.ixritro.encountergenerator";
    private static final Uri URI_BASE = Uri.parse("content://" + AUTHORITY);

    public static final class Monsters implements BaseColumns {
        /**
         * Appends the "monsters" segment to the base; TABLE_MONSTERS is declared below but is a
         * compile-time constant, so it is already set here.
         */
        public static final Uri URI_CONTENT = URI_BASE.buildUpon().appendPath(Monsters.TABLE_MONSTERS).build();
        public static final String TABLE_MONSTERS = "monsters";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_CR = "cr";
        public static final String COLUMN_SIZE = "size";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_TAGS = "tags";
        public static final String COLUMN_SECTION = "section";
        public static final String COLUMN_ALIGNMENT = "alignment";
        public static final String COLUMN_ENVIRONMENT = "environments";
        public static final String COLUMN_AC = "ac";
        public static final String COLUMN_HP = "hp";
        public static final String COLUMN_INIT = "init";
        /**
         * These names end in "?", so raw SQL must bracket-quote them, as the loader does with
         * [unique?].
         */
        public static final String COLUMN_ISLAIR = "lair?";
        public static final String COLUMN_ISLEGENDARY = "legendary?";
        public static final String COLUMN_ISUNIQUE = "unique?";
        public static final String COLUMN_SOURCES = "sources";
    }

}
