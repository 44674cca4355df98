/*
 * Copies every stored user entry, fields and meta alike, into a key-to-value map and saves it as
 * JSON in the preferences' user cache.
 */
package com.ralrolor.hotline.util;

import android.content.Context;
import android.database.Cursor;

import com.demach.konotor.common.JsonConverter;
import com.ralrolor.hotline.common.HotlinePreferences;
import com.ralrolor.hotline.db.UserDb;

import java.util.HashMap;
import java.util.Map;

public class UserCacheUtil {

	/** Puts the user's stored entries in the preferences' user cache. */
	public static void refreshCache(Context context) {
		Map<String, String> entries = new HashMap<String, String>();
		Cursor cursor = new UserDb(context).getEntries();
		try {
			while (cursor.moveToNext()) {
				// Column 0 is meta_key and 1 is meta_value, in getEntries' order; meta_type is
				// dropped.
				entries.put(cursor.getString(0), cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		HotlinePreferences.getInstance(context).setUserCache(new JsonConverter().toJson(entries));
	}
}
