/*
 * Reads and writes the messages table of the shared database: inserts a Message as a row, checks
 * whether an alias is stored, updates a row's uploaded flag or created time, and rebuilds a
 * channel's newest message from its row.
 */
package com.ralrolor.hotline.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.demach.konotor.model.Message;

/**
 * The messages stored on the device, keyed by their alias.
 */
public class MessageDb {
	private final SQLiteDatabase db;

	public MessageDb(Context context) {
		db = HotlineDatabase.open(context);
	}

	public void markUploaded(String alias) {
		ContentValues values = new ContentValues();
		values.put("uploaded", 1);
		// Rows are matched by alias, the primary key, so at most one row changes and an unknown
		// alias changes none.
		db.update("messages", values, "alias = ?", new String[] { alias });
	}

	public void updateCreatedMillis(String alias, long createdMillis) {
		ContentValues values = new ContentValues();
		values.put("created_millis", createdMillis);
		db.update("messages", values, "alias = ?", new String[] { alias });
	}

	public boolean messageExists(String alias) {
		return DatabaseUtils.queryNumEntries(db, "messages", "alias = ?", new String[] { alias }) > 0;
	}

	public void insertMessage(Message message) {
		ContentValues values = new ContentValues();
		values.put("alias", message.getAlias());
		values.put("channel_id", message.getChannelId());
		values.put("user_alias", message.getMessageUserAlias());
		values.put("text", message.getText());
		values.put("pic_url", message.getPicUrl());
		values.put("thumb_url", message.getPicThumbUrl());
		values.put("created_millis", message.getCreatedMillis());
		// Booleans are stored as 1 or 0, and getLatestMessage reads only 1 back as true.
		values.put("read", message.isRead() ? 1 : 0);
		values.put("uploaded", message.isUploaded() ? 1 : 0);
		// insertOrThrow throws an SQLException when the alias is already stored; messageExists
		// lets the caller check first.
		db.insertOrThrow("messages", null, values);
	}

	/** The channel's message with the newest created time, or null. */
	public Message getLatestMessage(String channelId) {
		// Sorting by created_millis descending with limit 1 returns only the newest row: for rows
		// created at 1000 and 2000, the 2000 one.
		Cursor cursor = db.query("messages", null, "channel_id = ?", new String[] { channelId }, null, null,
				"created_millis DESC", "1");
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			// pic_url and thumb_url are not read back into the message.
			Message message = new Message(cursor.getString(cursor.getColumnIndexOrThrow("alias")), channelId,
					cursor.getString(cursor.getColumnIndexOrThrow("user_alias")),
					cursor.getString(cursor.getColumnIndexOrThrow("text")));
			message.setCreatedMillis(cursor.getLong(cursor.getColumnIndexOrThrow("created_millis")));
			message.setRead(cursor.getInt(cursor.getColumnIndexOrThrow("read")) == 1);
			message.setUploaded(cursor.getInt(cursor.getColumnIndexOrThrow("uploaded")) == 1);
			return message;
		} finally {
			cursor.close();
		}
	}
}
