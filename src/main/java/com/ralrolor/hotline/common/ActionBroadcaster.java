package com.ralrolor.hotline.common;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the app's own receivers that something changed; the "success" extra says whether the
 * action went through.
 */
public class ActionBroadcaster {
	/**
	 * Receivers read it as a boolean extra.
	 */
	public static final String EXTRA_SUCCESS = "success";

	public static void broadcast(Context context, String action) {
		send(context, action, true);
	}

	public static void broadcastFailure(Context context, String action) {
		send(context, action, false);
	}

	private static void send(Context context, String action, boolean success) {
		// Limited to this app's package, so only its own receivers get the broadcast.
		Intent intent = new Intent(action).setPackage(context.getPackageName());
		context.sendBroadcast(intent.putExtra(EXTRA_SUCCESS, success));
	}
}
