/*
 * Defines the wordsmap table, where each mapping text is unique and paired with a words text. Its
 * upgrade step drops the table and builds it again empty. Every stored row is therefore lost on
 * any version change passed to it, and the table must be refilled afterwards.
 */
package com.drasano.emojipopxmashk.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class WordsMapTable {
	public static final String TABLE = "wordsmap";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MAPPING = "mapping";
	public static final String COLUMN_WORDS = "words";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " + TABLE
			+ "(" + COLUMN_ID + " integer " + "primary key autoincrement, "
			+ COLUMN_MAPPING + " text not null, " + COLUMN_WORDS
			+ " text not null,UNIQUE (" + COLUMN_MAPPING + ")" + ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(UserTable.class.getSimpleName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(database);
	}
}
