/*
 * Wraps the SQLite library database: open() builds the helper and gets a writable handle, which
 * must happen before fetchAllMovies, and close() releases it through the helper.
 */
package com.dranoro.mizuu;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The movie library database. The rest of the program fills the movie table; the widget reads it.
 */
public class DbAdapter {

	private static final String DATABASE_NAME = "mizuu_data";
	private static final String DATABASE_TABLE = "movie";
	private static final int DATABASE_VERSION = 1;
	private final Context mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only the first time the database is opened through the helper; filepath is
			// required while title may be null.
			db.execSQL("create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, filepath text not null, title text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DbAdapter(Context context) {
		mContext = context;
	}

	public DbAdapter open() {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * All movies ordered by title, "ASC" or "DESC".
	 */
	public Cursor fetchAllMovies(String sortOrder) {
		// Any sortOrder other than exactly "DESC", including null or "desc", gives ascending
		// order, so no caller text ever reaches the SQL.
		return mDb.query(DATABASE_TABLE, new String[] {"_id", "filepath", "title"}, null, null, null, null,
				"title " + ("DESC".equals(sortOrder) ? "DESC" : "ASC"));
	}
}
