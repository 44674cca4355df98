package com.ralrolor.hotline.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings and user state, kept in SharedPreferences.
 */
public class HotlinePreferences {
	private static final String FILE = "hotline_prefs";
	private final SharedPreferences prefs;

	private HotlinePreferences(Context context) {
		prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static HotlinePreferences getInstance(Context context) {
		// Each call makes a new wrapper, but SharedPreferences are shared per file name in a
		// process, so all instances see the same values.
		return new HotlinePreferences(context);
	}

	/** The support server's base URL, e.g. http://127.0.0.1:8080 */
	public String getServerUrl() {
		return prefs.getString("server_url", null);
	}

	public void setServerUrl(String serverUrl) {
		// apply() writes to disk in the background; a read right after already sees the new value.
		prefs.edit().putString("server_url", serverUrl).apply();
	}

	public String getAppId() {
		return prefs.getString("app_id", null);
	}

	public void setAppId(String appId) {
		prefs.edit().putString("app_id", appId).apply();
	}

	public String getUserAlias() {
		return prefs.getString("user_alias", null);
	}

	public void setUserAlias(String userAlias) {
		prefs.edit().putString("user_alias", userAlias).apply();
	}

	public boolean isUserCreated() {
		return prefs.getBoolean("user_created", false);
	}

	public void setUserCreated(boolean userCreated) {
		prefs.edit().putBoolean("user_created", userCreated).apply();
	}

	/** Millis of the last registered user activity, "" when none was registered. */
	public String getLastActivityTime() {
		// Kept as a decimal string of System.currentTimeMillis(), so callers parse it and must
		// allow for the empty default.
		return prefs.getString("last_activity_time", "");
	}

	public void saveActivityTime() {
		prefs.edit().putString("last_activity_time", Long.toString(System.currentTimeMillis())).apply();
	}

	/** The meta values (JSON) the app last gave for the user. */
	public void setUserMeta(String metaJson) {
		prefs.edit().putString("user_meta", metaJson).apply();
	}

	/** The stored user (JSON of its entries) as last sent to the server. */
	public void setUserCache(String userJson) {
		prefs.edit().putString("user_cache", userJson).apply();
	}
}
