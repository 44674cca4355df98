/*
 * Stores a backlog entry as a backlog table row, with its meta turned into JSON and the current
 * time, and deletes entries by key.
 */
package com.ralrolor.hotline.util;

import android.content.ContentValues;
import android.content.Context;

import com.demach.konotor.common.JsonConverter;
import com.demach.konotor.db.Backlog;
import com.ralrolor.hotline.db.HotlineDatabase;

/**
 * The backlog: calls to retry later, stored with their type, key and meta (JSON).
 */
public class BacklogUtil {

	public static void addBacklog(Context context, Backlog backlog) {
		ContentValues values = new ContentValues();
		values.put("type", backlog.getType());
		values.put("backlog_key", backlog.getKey());
		// A null meta is stored as SQL NULL rather than converted.
		values.put("meta", backlog.getMeta() == null ? null : new JsonConverter().toJson(backlog.getMeta()));
		values.put("created_millis", System.currentTimeMillis());
		HotlineDatabase.open(context).insertOrThrow("backlog", null, values);
		HotlineLog.info("HOTLINE", "Backlogged type " + backlog.getType() + " " + backlog.getKey());
	}

	public static void deleteBacklog(Context context, String key) {
		// Removes every row with that key, so several entries sharing a key all go.
		HotlineDatabase.open(context).delete("backlog", "backlog_key = ?", new String[] { key });
	}
}
