/*
 * Creates the SQLite file with one table per PersistentTable, columns taken from
 * TempoPersistentData. createDatabase only forces that first creation, and openDatabase keeps a
 * writable handle that getDatabase returns. getDatabase returns null until openDatabase is called.
 */
package com.apps.foundry.tempo.component;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The app's SQLite store: one table per PersistentTable, an "_id" key first and every field as
 * text.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "tempo.db";
	private static final int DB_VERSION = 1;

	private SQLiteDatabase _database;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (TempoPersistentData.PersistentTable table : TempoPersistentData.PersistentTable.values()) {
			// Example: fields title and photos give "CREATE TABLE name (_id INTEGER PRIMARY KEY
			// AUTOINCREMENT, title TEXT, photos TEXT)".
			StringBuilder sql = new StringBuilder("CREATE TABLE " + TempoPersistentData.getTableName(table) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (String field : TempoPersistentData.getFieldNames(table)) {
				sql.append(", " + field + " TEXT");
			}
			db.execSQL(sql.append(")").toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Creates the tables on first use.
	 */
	public void createDatabase() throws IOException {
		// Opening runs onCreate when the file does not exist yet; the handle is not kept.
		getWritableDatabase();
	}

	public void openDatabase() {
		_database = getWritableDatabase();
	}

	public SQLiteDatabase getDatabase() {
		return _database;
	}
}
