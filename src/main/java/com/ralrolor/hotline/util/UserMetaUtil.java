package com.ralrolor.hotline.util;

import com.demach.konotor.common.JsonConverter;
import com.demach.konotor.model.User;
import com.ralrolor.hotline.common.HotlinePreferences;

public class UserMetaUtil {

	/** Keeps the meta values the app gave for the user in the preferences. */
	public static void saveUserMeta(HotlinePreferences preferences, User user) {
		// Replaces the stored meta JSON as a whole with the user's current meta.
		preferences.setUserMeta(new JsonConverter().toJson(user.getMeta()));
	}
}
