/*
 * Writes and looks up WordsMap rows in the wordsmap table. Each public method opens the helper
 * itself and closes it before returning, so callers make no open or close calls.
 */
package com.drasano.emojipopxmashk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class WordsMapHandler {
	// Database fields
	private SQLiteDatabase database;
	private DBHelper dbHelper;
	private String[] allColumns = { WordsMapTable.COLUMN_ID,WordsMapTable.COLUMN_MAPPING,WordsMapTable.COLUMN_WORDS };

	public WordsMapHandler(Context context) {
		dbHelper = new DBHelper(context);
	}

	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	private void close() {
		dbHelper.close();
	}

	private long create(WordsMap wMap) {
		ContentValues values = new ContentValues();
		values.put(WordsMapTable.COLUMN_MAPPING, wMap.getMapping());
		values.put(WordsMapTable.COLUMN_WORDS, wMap.getWords());
		return database.insert(WordsMapTable.TABLE, null, values);
	}

	/**
	 * All inserts share one transaction, committed by marking it successful before endTransaction.
	 * Ids come back in input order, with -1 where an insert failed, such as a mapping already
	 * stored, since mapping is unique.
	 */
	public ArrayList<Long> batchCreate(ArrayList<WordsMap> wMaps) {
		open();
		ArrayList<Long> result = new ArrayList<Long>();
		database.beginTransaction();
		for (WordsMap wMap : wMaps) {
			result.add(create(wMap));
		}
		database.setTransactionSuccessful();
		database.endTransaction();
		close();
		return result;
	}
	
	/**
	 * Binds the mapping as an argument and limits to one row; a null mapping or no match returns
	 * null.
	 */
	public WordsMap findByMapping(String mapping) {
		WordsMap ret = null;
		if (mapping != null) {
			open();
			String query = WordsMapTable.COLUMN_MAPPING + " = ?";
			Cursor cursor = database.query(WordsMapTable.TABLE, allColumns, query, new String[] { mapping }, 
					null, null, null, "1");
			cursor.moveToFirst();
			if(cursor.getCount()>0) {
				ret = cursorToWordsMap(cursor);
			}
			cursor.close();
			close();
		}
		return ret;
	}
	
	/**
	 * Reads by position, so 0, 1 and 2 must follow the order of allColumns.
	 */
	private WordsMap cursorToWordsMap(Cursor cursor) {
		WordsMap wMap = new WordsMap();
		// WordsMapTable.COLUMN_ID is 0
		wMap.setId(cursor.getLong(0));
		wMap.setMapping(cursor.getString(1));
		wMap.setWords(cursor.getString(2));
		return wMap;
	}
}
