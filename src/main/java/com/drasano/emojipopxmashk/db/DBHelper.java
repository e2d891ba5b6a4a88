/*
 * Opens the QuizSet.db database and hands table creation and upgrades to QuizTable, UserTable and
 * WordsMapTable, in that order.
 */
package com.drasano.emojipopxmashk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

  /**
   * Raising this value makes SQLite call onUpgrade on existing installs, where QuizTable drops and
   * recreates its table.
   */
  public static final int DATABASE_VERSION = 5;

  private static final String DATABASE_NAME = "QuizSet.db";

  public DBHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    QuizTable.onCreate(database);
    UserTable.onCreate(database);
    WordsMapTable.onCreate(database);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    QuizTable.onUpgrade(db, oldVersion, newVersion);
    UserTable.onUpgrade(db, oldVersion, newVersion);
    WordsMapTable.onUpgrade(db, oldVersion, newVersion);
  }
}
