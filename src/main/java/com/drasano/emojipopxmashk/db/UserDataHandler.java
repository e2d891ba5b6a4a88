/*
 * Stores and reads the player's progress record in the user table through a DBHelper. The record
 * holds a solved count, level, star, delete and skip counts, sound and several flags. open() must
 * run before any other method, because it is what sets the database field. close() releases the
 * helper afterwards. Writes copy each User getter into the matching column, and findUser maps the
 * table's first row back into a User through cursorToUser.
 */
package com.drasano.emojipopxmashk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class UserDataHandler {
	// Database fields
	private SQLiteDatabase database;
	private DBHelper dbHelper;
	/**
	 * Projection for findUser. cursorToUser finds values by name, so order here is free, but every
	 * column it reads must appear.
	 */
	private String[] allColumns = { UserTable.COLUMN_ID,
			UserTable.COLUMN_SOLVED, UserTable.COLUMN_LV,
			UserTable.COLUMN_STARCOUNT, UserTable.COLUMN_DELETECOUNT,
			UserTable.COLUMN_SOUND, UserTable.COLUMN_KEYHASH,
			UserTable.COLUMN_FBAWARD, UserTable.COLUMN_SKIPCOUNT,
			UserTable.COLUMN_PAIDUSER};

	public UserDataHandler(Context context) {
		dbHelper = new DBHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * The id is left out so autoincrement assigns it; the result is the new row id, or -1 if the
	 * insert fails.
	 */
	public long createUser(User user) {
		ContentValues values = new ContentValues();
		values.put(UserTable.COLUMN_SOLVED, user.getSolved());
		values.put(UserTable.COLUMN_LV, user.getLv());
		values.put(UserTable.COLUMN_STARCOUNT, user.getStarCount());
		values.put(UserTable.COLUMN_SKIPCOUNT, user.getSkipCount());
		values.put(UserTable.COLUMN_DELETECOUNT, user.getDeleteCount());
		values.put(UserTable.COLUMN_SOUND, user.getSound());
		values.put(UserTable.COLUMN_KEYHASH, user.getKeyHash());
		values.put(UserTable.COLUMN_FBAWARD, user.getFbAward());
		values.put(UserTable.COLUMN_PAIDUSER, user.getPaidUser());


		return database.insert(UserTable.TABLE_USER, null, values);

	}

	/**
	 * Returns the count of rows changed, widened to long; 0 means no row had user.getId(), so the
	 * User should carry an id from findUser or createUser.
	 */
	public long updateUser(User user) {
		ContentValues values = new ContentValues();
		values.put(UserTable.COLUMN_SOLVED, user.getSolved());
		values.put(UserTable.COLUMN_LV, user.getLv());
		values.put(UserTable.COLUMN_STARCOUNT, user.getStarCount());
		values.put(UserTable.COLUMN_SKIPCOUNT, user.getSkipCount());
		values.put(UserTable.COLUMN_DELETECOUNT, user.getDeleteCount());
		values.put(UserTable.COLUMN_SOUND, user.getSound());
		values.put(UserTable.COLUMN_KEYHASH, user.getKeyHash());
		values.put(UserTable.COLUMN_FBAWARD, user.getFbAward());
		values.put(UserTable.COLUMN_PAIDUSER, user.getPaidUser());

		long id = user.getId();
		return database.update(UserTable.TABLE_USER, values,
				UserTable.COLUMN_ID + " = " + id, null);
	}

	public int deleteUser(User user) {
		long id = user.getId();
		return database.delete(UserTable.TABLE_USER, UserTable.COLUMN_ID
				+ " = " + id, null);
	}

	/**
	 * Reads the whole table unfiltered and unordered and maps only the first row, which suits a
	 * one-user table; an empty table yields null, and the cursor is closed on both branches.
	 */
	public User findUser() {
		Cursor cursor = database.query(UserTable.TABLE_USER, allColumns, null,
				null, null, null, null);
		User ret = null;
		cursor.moveToFirst();
		if(cursor.getCount() > 0) {
			ret = cursorToUser(cursor);
			cursor.close();
		} else {
			
			cursor.close();
		}
		
		return ret;
	}

	/**
	 * Every column, id included, is read as a long and passed to a long setter.
	 */
	private User cursorToUser(Cursor cursor) {
		User user = new User();
		user.setId(cursor.getLong(cursor.getColumnIndex(UserTable.COLUMN_ID)));
		user.setSolved(cursor.getLong(cursor
				.getColumnIndex(UserTable.COLUMN_SOLVED)));
		user.setLv(cursor
				.getLong(cursor.getColumnIndex(UserTable.COLUMN_LV)));
		user.setStarCount(cursor.getLong(cursor
				.getColumnIndex(UserTable.COLUMN_STARCOUNT)));
		user.setDeleteCount(cursor.getLong(cursor
				.getColumnIndex(UserTable.COLUMN_DELETECOUNT)));
		user.setSound(cursor.getLong(cursor
				.getColumnIndex(UserTable.COLUMN_SOUND)));
		user.setKeyHash(cursor.getLong(cursor
				.getColumnIndex(UserTable.COLUMN_KEYHASH)));
		user.setFbAward(cursor.getLong(cursor
				.getColumnIndex(UserTable.COLUMN_FBAWARD)));
		user.setSkipCount(cursor.getLong(cursor
				.getColumnIndex(UserTable.COLUMN_SKIPCOUNT)));
		user.setPaidUser(cursor.getLong(cursor
				.getColumnIndex(UserTable.COLUMN_PAIDUSER)));
		return user;
	}
}
