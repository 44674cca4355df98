/*
 * Opens the SDK's SQLite file through one shared helper and creates its messages, user_meta and
 * backlog tables on first open. open() builds a new helper when the context's database path
 * differs from the stored one, then hands back a writable database.
 */
package com.ralrolor.hotline.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's local SQLite database: messages, the user's entries and the backlog.
 */
public class HotlineDatabase extends SQLiteOpenHelper {
	public static final String NAME = "hotline.db";
	private static HotlineDatabase instance;
	private final String path;

	private HotlineDatabase(Context context) {
		super(context.getApplicationContext(), NAME, null, 1);
		path = context.getDatabasePath(NAME).getPath();
	}

	/** One helper per database file. */
	public static synchronized SQLiteDatabase open(Context context) {
		// Comparing paths gives a context that resolves hotline.db elsewhere its own helper
		// instead of the old file.
		if (instance == null || !instance.path.equals(context.getDatabasePath(NAME).getPath())) {
			instance = new HotlineDatabase(context);
		}
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE messages (alias TEXT PRIMARY KEY, channel_id TEXT, user_alias TEXT, text TEXT,"
				+ " pic_url TEXT, thumb_url TEXT, created_millis INTEGER, read INTEGER, uploaded INTEGER)");
		db.execSQL("CREATE TABLE user_meta (meta_key TEXT PRIMARY KEY, meta_value TEXT, meta_type INTEGER)");
		// AUTOINCREMENT keeps _id values from being reused after backlog rows are deleted.
		db.execSQL("CREATE TABLE backlog (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, backlog_key TEXT,"
				+ " meta TEXT, created_millis INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
