package com.ralrolor.hotline.util;

import android.content.Context;
import android.net.Uri;

import com.ralrolor.hotline.common.HotlinePreferences;

public class HotlineUtil {

	/** The read-status URL of the current user on the server the preferences hold. */
	public static String getEndpointUrl(Context context) {
		HotlinePreferences preferences = HotlinePreferences.getInstance(context);
		return preferences.getServerUrl() + "/app/" + Uri.encode(preferences.getAppId()) + "/user/"
				+ Uri.encode(preferences.getUserAlias()) + "/read_status";
	}
}
