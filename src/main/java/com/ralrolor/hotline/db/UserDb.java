package com.ralrolor.hotline.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The user's fields (meta_type 0) and meta values (meta_type 1) stored on the device.
 */
public class UserDb {
	private final SQLiteDatabase db;

	public UserDb(Context context) {
		db = HotlineDatabase.open(context);
	}

	/** Stores or replaces the entry; a null value leaves the stored one as it is. */
	public void saveEntry(String key, String value, boolean meta) {
		// A null value skips the write, so a field cannot be cleared through this method.
		if (value == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("meta_key", key);
		values.put("meta_value", value);
		values.put("meta_type", meta ? 1 : 0);
		// meta_key is the primary key, so a field and a meta value with the same key replace each
		// other.
		db.insertWithOnConflict("user_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Every entry with its meta_key, meta_value and meta_type; the caller closes the cursor. */
	public Cursor getEntries() {
		return db.query("user_meta", new String[] { "meta_key", "meta_value", "meta_type" }, null, null, null,
				null, null);
	}
}
