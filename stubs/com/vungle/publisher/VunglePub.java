// Stand-in for the Vungle video ad network's publisher client: no ad is playable until a test
// calls setAdReady(true); playing a ready ad uses it up, records the rewarded user id and reports
// a completed view to the event listeners.
package com.vungle.publisher;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {
	private static final VunglePub INSTANCE = new VunglePub();
	private static boolean adReady;
	private static final List<String> shown = new ArrayList<String>();

	private final AdConfig globalAdConfig = new AdConfig();
	private final List<EventListener> listeners = new ArrayList<EventListener>();
	private String appId;

	public static VunglePub getInstance() {
		return INSTANCE;
	}

	/** Test hook: makes one ad ready (or none). */
	public static void setAdReady(boolean ready) {
		adReady = ready;
	}

	/** The incentivized user ids of the ads played so far, oldest first. */
	public static List<String> getShown() {
		return shown;
	}

	public void init(Context context, String appId) {
		this.appId = appId;
	}

	public AdConfig getGlobalAdConfig() {
		return globalAdConfig;
	}

	public void setEventListeners(EventListener... eventListeners) {
		listeners.clear();
		listeners.addAll(Arrays.asList(eventListeners));
	}

	public void clearEventListeners() {
		listeners.clear();
	}

	public boolean isAdPlayable() {
		return appId != null && adReady;
	}

	public void playAd(AdConfig config) {
		if (!isAdPlayable()) {
			for (EventListener l : new ArrayList<EventListener>(listeners)) {
				l.onAdUnavailable("No ad ready");
			}
			return;
		}
		adReady = false;
		shown.add(String.valueOf(config.incentivizedUserId));
		for (EventListener l : new ArrayList<EventListener>(listeners)) {
			l.onAdStart();
			l.onAdEnd(true, false);
		}
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
