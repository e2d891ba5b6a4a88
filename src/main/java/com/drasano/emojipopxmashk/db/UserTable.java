/*
 * Defines the user table's name, columns and creation SQL, and the steps that bring an older table
 * up to the current column set. onCreate builds the full table with every value column not null.
 * onUpgrade instead adds later columns one by one to the existing table, so its rows are kept.
 */
package com.drasano.emojipopxmashk.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UserTable {
	public static final String TABLE_USER = "user";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SOLVED = "solved";
	public static final String COLUMN_LV = "lv";
	public static final String COLUMN_STARCOUNT = "starCount";
	public static final String COLUMN_DELETECOUNT = "deleteCount";
	public static final String COLUMN_SOUND = "sound";
	public static final String COLUMN_KEYHASH = "keyHash";
	public static final String COLUMN_FBAWARD = "fbAward";
	public static final String COLUMN_SKIPCOUNT = "skipCount";
	public static final String COLUMN_CURRENT_QUIZ = "currentQuiz";
	public static final String COLUMN_PAIDUSER = "paidUser";

	

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " + TABLE_USER
			+ "("
			+ COLUMN_ID + " integer " + "primary key autoincrement, "
			+ COLUMN_SOLVED + " integer not null, " 
			+ COLUMN_LV + " integer not null, "
			+ COLUMN_STARCOUNT + " integer not null, "
			+ COLUMN_DELETECOUNT + " integer not null, "
			+ COLUMN_SOUND + " integer not null, "
			+ COLUMN_KEYHASH + " integer not null, "
			+ COLUMN_FBAWARD + " integer not null, "
			+ COLUMN_SKIPCOUNT + " integer not null, "
			+ COLUMN_PAIDUSER + " integer not null"
			+ ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.w(UserTable.class.getSimpleName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		
		// These checks are cumulative: upgrading from 1 runs all three blocks and adds keyHash,
		// fbAward, skipCount and paidUser, while upgrading from 3 or 4 adds only paidUser. Columns
		// added here carry no not-null rule, so rows that already existed hold NULL in them.
		if(oldVersion < 2){
			Log.i(UserTable.class.getSimpleName(), "add column: "+COLUMN_KEYHASH);
			Log.i(UserTable.class.getSimpleName(), "add column: "+COLUMN_FBAWARD);
			
			database.execSQL("ALTER TABLE " + TABLE_USER + " ADD " + COLUMN_KEYHASH + " integer;");
			database.execSQL("ALTER TABLE " + TABLE_USER + " ADD " + COLUMN_FBAWARD + " integer;");
		}
		
		if(oldVersion < 3){

			Log.i(UserTable.class.getSimpleName(), "add column: "+COLUMN_SKIPCOUNT);
			database.execSQL("ALTER TABLE " + TABLE_USER + " ADD " + COLUMN_SKIPCOUNT + " integer;");
		}
		if(oldVersion < 5){

			Log.i(UserTable.class.getSimpleName(), "add column: "+COLUMN_PAIDUSER);
			database.execSQL("ALTER TABLE " + TABLE_USER + " ADD " + COLUMN_PAIDUSER + " integer;");
		}
	}
}
