/*
 * Defines the quiz table's name, column names and create statement, and provides the create and
 * upgrade steps that DBHelper calls. Upgrading drops the table and recreates it empty, so any
 * version change loses all stored quizzes.
 */
package com.drasano.emojipopxmashk.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class QuizTable {

	  public static final String TABLE_QUIZ = "quiz";
	  public static final String COLUMN_ID = "_id";
	  public static final String COLUMN_QID = "qid";
	  public static final String COLUMN_WORD = "word";
	  public static final String COLUMN_ANSWER = "answer";
	  public static final String COLUMN_DISPLAY = "display";
	  public static final String COLUMN_LEVEL = "level";
	  public static final String COLUMN_DONE = "done";
	  public static final String COLUMN_IMGIDS = "imgids";
	  public static final String COLUMN_QNUM = "qnum";
	  public static final String COLUMN_CATEGORY = "category";

  /**
   * qid, word, answer, display and imgids are NOT NULL, so inserting a Quiz with any of them null
   * fails; _id is assigned by SQLite.
   */
  private static final String DATABASE_CREATE = "create table " 
	      + TABLE_QUIZ + "(" 
	      + COLUMN_ID + " integer primary key autoincrement, " 
	      + COLUMN_QID + " text not null, " 
	      + COLUMN_WORD + " text not null, " 
	      + COLUMN_ANSWER + " text not null, " 
	      + COLUMN_DISPLAY + " text not null, " 
	      + COLUMN_LEVEL + " integer, "
	      + COLUMN_DONE + " integer, "
	      + COLUMN_IMGIDS + " text not null, "
	      + COLUMN_QNUM + " integer, "
	      + COLUMN_CATEGORY + " text" 
	      + ");";
	  
  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
      int newVersion) {
    Log.w(QuizTable.class.getSimpleName(), "Upgrading database from version "
        + oldVersion + " to " + newVersion
        + ", which will destroy all old data");
    database.execSQL("DROP TABLE IF EXISTS " + TABLE_QUIZ);
    onCreate(database);
  }
  
}
