/*
 * Passes info and warning messages straight to android.util.Log under the caller's tag.
 */
package com.ralrolor.hotline.util;

import android.util.Log;

public class HotlineLog {

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void warning(String tag, String message) {
		Log.w(tag, message);
	}
}
