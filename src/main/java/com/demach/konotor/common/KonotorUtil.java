package com.demach.konotor.common;

import android.content.Context;
import android.util.Log;

public class KonotorUtil {
	/** SharedPreferences file of the server data the SDK caches. */
	public static final String CACHE = "konotor_cache";

	public static void logException(Exception e) {
		Log.e("KONOTOR", String.valueOf(e), e);
	}

	public static void clearCache(Context context) {
		// apply() updates the in-memory values at once, so reads right after already see an empty
		// cache.
		context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().clear().apply();
	}
}
