/*
 * Reads and writes quiz rows in the SQLite quiz table, mapping each row to a Quiz. Every public
 * method opens a writable database, does its work, and closes both the database and the helper
 * before returning, so no connection is held between calls. Batch inserts and updates run inside
 * one transaction, and the single-item versions wrap the item in a one-element list. Every write
 * clears the cached row count kept by getGlobalQuizCount.
 */
package com.drasano.emojipopxmashk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuizDataHandler {

  private SQLiteDatabase database;
  private DBHelper dbHelper;
  /**
   * Projection used by every query; cursorToQuiz reads columns by position in this order, so the
   * two must change together.
   */
  private String[] allColumns = new String[] {
      QuizTable.COLUMN_ID,
      QuizTable.COLUMN_QID,
      QuizTable.COLUMN_WORD,
      QuizTable.COLUMN_ANSWER,
      QuizTable.COLUMN_DISPLAY,
      QuizTable.COLUMN_LEVEL,
      QuizTable.COLUMN_DONE,
      QuizTable.COLUMN_IMGIDS,
      QuizTable.COLUMN_QNUM,
      QuizTable.COLUMN_CATEGORY};
  
  /**
   * Cached row count, where 0 means not cached. An empty table is therefore recounted on every
   * call. Inserts, updates and deletes clear the cache.
   */
  private int globalQuizCount = 0;

  public QuizDataHandler(Context context) {
    dbHelper = new DBHelper(context);
  }

  /**
   * Replaces database on each call; every public method pairs it with close.
   */
  private void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  }
  
  private void close() {
	  database.close();
	  dbHelper.close();
  }

  /**
   * Returns the new row id from the batch insert, or -1 if SQLiteDatabase.insert failed; the 0
   * fallback applies only to an empty result.
   */
  public long createQuiz(Quiz quiz) {
	  ArrayList<Long> res = createQuizes(Arrays.asList(quiz));
	  return (res.size() > 0) ? res.get(0) : 0;
  }

  private long doCreateQuiz(Quiz quiz) {
	    ContentValues values = new ContentValues();
	    values.put(QuizTable.COLUMN_QID, quiz.getQid());
	    values.put(QuizTable.COLUMN_WORD, quiz.getWord());
	    values.put(QuizTable.COLUMN_ANSWER, quiz.getAnswer());
	    values.put(QuizTable.COLUMN_DISPLAY, quiz.getDisplay());
	    values.put(QuizTable.COLUMN_LEVEL, quiz.getLevel());
	    values.put(QuizTable.COLUMN_DONE, quiz.getDone());
	    values.put(QuizTable.COLUMN_IMGIDS, quiz.getImgids());
	    values.put(QuizTable.COLUMN_QNUM, quiz.getQnum());
	    values.put(QuizTable.COLUMN_CATEGORY, quiz.getCategory());
	    // Gives -1 if the insert fails, for example when a not-null column such as word receives
	    // null.
	    long insertId = database.insert(QuizTable.TABLE_QUIZ, null, values);
	    globalQuizCount = 0;
	    return insertId;
  }
  
  public ArrayList<Long> createQuizes(List<Quiz> quizes) {
	  this.open();
	  
	  ArrayList<Long> ret = new ArrayList<Long>();
	  // All inserts commit together once setTransactionSuccessful is reached; ret holds one row id
	  // per quiz, in input order.
	  database.beginTransaction();
	  for (Quiz q : quizes) {
		ret.add(doCreateQuiz(q));  
	  }
	  
	  database.setTransactionSuccessful();
	  database.endTransaction();
	  
	  close();
	  return ret;
  }

  private long doUpdateQuiz(Quiz quiz) {
	    ContentValues values = new ContentValues();
	    values.put(QuizTable.COLUMN_QID, quiz.getQid());
	    values.put(QuizTable.COLUMN_WORD, quiz.getWord());
	    values.put(QuizTable.COLUMN_ANSWER, quiz.getAnswer());
	    values.put(QuizTable.COLUMN_DISPLAY, quiz.getDisplay());
	    values.put(QuizTable.COLUMN_LEVEL, quiz.getLevel());
	    values.put(QuizTable.COLUMN_DONE, quiz.getDone());
	    values.put(QuizTable.COLUMN_IMGIDS, quiz.getImgids());
	    values.put(QuizTable.COLUMN_QNUM, quiz.getQnum());
	    values.put(QuizTable.COLUMN_CATEGORY, quiz.getCategory());
    
	    long id = quiz.getId();
	    // The id is concatenated as a number; the result is the count of rows changed, 0 when no
	    // row has that id.
	    long row = database.update(QuizTable.TABLE_QUIZ, values, QuizTable.COLUMN_ID + " = " + id, null);
	    globalQuizCount = 0;
	    return row;
  }
  
  /**
   * Returns the changed-row count for the quiz, normally 0 or 1 since _id is the primary key.
   */
  public long updateQuiz(Quiz quiz) {
	  ArrayList<Long> res = updateQuizes(Arrays.asList(quiz));
	  return (res.size() > 0) ? res.get(0) : 0;
  }
  
  public ArrayList<Long> updateQuizes(List<Quiz> quizes) {
	  this.open();
	  
	  ArrayList<Long> ret = new ArrayList<Long>();
	  database.beginTransaction();
	  for (Quiz q : quizes) {
		ret.add(doUpdateQuiz(q));  
	  }
	  
	  database.setTransactionSuccessful();
	  database.endTransaction();
	  
	  close();
	  return ret;
  }

  public int deleteQuiz(Quiz quiz) {
	this.open();  
    long id = quiz.getId();
    int ret = database.delete(QuizTable.TABLE_QUIZ, QuizTable.COLUMN_ID + " = " + id, 
        null);
    globalQuizCount = 0;
    close();
    return ret;
  }
  
  /**
   * Returns the first row whose qid matches, bound as a query parameter, or null when none does.
   */
  public Quiz findQuizByQid(String qid) 
  {
	  this.open();	  
      Cursor cursor = database.query(QuizTable.TABLE_QUIZ,
		        allColumns, QuizTable.COLUMN_QID + " = ?", new String[]{qid}, null, null, null);

  	  if (cursor.getCount() > 0) {
	      cursor.moveToFirst();
	      Quiz quiz = cursorToQuiz(cursor);
	      cursor.close();
	      this.close();
	      return quiz;
  	  }	else {
  	      cursor.close();
  	      this.close();
  	      return null;  			  
  	  }
  }

  /**
   * Returns rows at the given level grouped by qid, one row per qid; which row SQLite keeps for a
   * duplicated qid is not fixed by this query, and no filter on done is applied.
   */
  public List<Quiz> findAllNewQuiz(long level) {
	    this.open();  
	    List<Quiz> quizes = new ArrayList<Quiz>();

	    Cursor cursor = database.query(QuizTable.TABLE_QUIZ,
	        allColumns, QuizTable.COLUMN_LEVEL + " = ?", new String[]{Long.toString(level)}, QuizTable.COLUMN_QID, null, null);

	    // On an empty cursor isAfterLast is already true, so the loop is skipped and an empty list
	    // is returned.
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      Quiz quiz = cursorToQuiz(cursor);
	      quizes.add(quiz);
	      cursor.moveToNext();
	    }
	    cursor.close();
	    this.close();
	    return quizes;
  }
  
  /**
   * Returns every row sorted by qnum ascending, with no level or done filter.
   */
  public List<Quiz> findOrderedNewQuiz() {
	    this.open();  
	    List<Quiz> quizes = new ArrayList<Quiz>();

	    Cursor cursor = database.query(QuizTable.TABLE_QUIZ,
	        allColumns, null, null, null, null, QuizTable.COLUMN_QNUM + " ASC");

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      Quiz quiz = cursorToQuiz(cursor);
	      quizes.add(quiz);
	      cursor.moveToNext();
	    }
	    cursor.close();
	    this.close();
	    return quizes;
  }

  public List<Quiz> getAllQuizes() {
    this.open();  
    List<Quiz> quizes = new ArrayList<Quiz>();

    Cursor cursor = database.query(QuizTable.TABLE_QUIZ,
        allColumns, null, null, null, null, null);

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Quiz quiz = cursorToQuiz(cursor);
      quizes.add(quiz);
      cursor.moveToNext();
    }
    // Make sure to close the cursor
    cursor.close();
    this.close();
    return quizes;
  }

  /**
   * Indexes 0 to 9 follow the order of allColumns, not the order of the create statement.
   */
  private Quiz cursorToQuiz(Cursor cursor) {
    Quiz quiz = new Quiz();
    quiz.setId(cursor.getLong(0));
    quiz.setQid(cursor.getString(1));
    quiz.setWord(cursor.getString(2));
    quiz.setAnswer(cursor.getString(3));
    quiz.setDisplay(cursor.getString(4));
    quiz.setLevel(cursor.getInt(5));
    quiz.setDone(cursor.getInt(6));
    quiz.setImgids(cursor.getString(7));
    quiz.setQnum(cursor.getInt(8));
    quiz.setCategory(cursor.getString(9));
    return quiz;
  }
  
  /**
   * Counts rows in the table named quiz, the same name as QuizTable.TABLE_QUIZ; the count is
   * narrowed from long to int.
   */
  public int getGlobalQuizCount() {
	if (globalQuizCount == 0) {  
		this.open();
		String query = "select count(*) from quiz";
		String[] args = {};
		Cursor c = database.rawQuery(query, args);
		c.moveToFirst();
		globalQuizCount = (int)c.getLong(0);
		c.close();
		this.close();
	}
	return globalQuizCount;
  }
}
