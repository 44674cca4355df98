// Stand-in for the NativeX ad network's client: after createSession, a placement has an ad ready
// only when a test's setAdReady made one ready; showing it uses it up, records the placement and
// reports VIDEO_COMPLETED (videos only: not the banner or interstitial) then DISMISSED.
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.mraid.AdInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MonetizationManager {
	private static final Set<String> readyPlacements = new HashSet<String>();
	private static final List<String> shown = new ArrayList<String>();
	private static String sessionUserId;

	/** Starts the session of the given user; the listener (may be null) gets no session event. */
	public static void createSession(Context context, String appId, String userId,
			OnAdEventV2 listener) {
		sessionUserId = userId;
	}

	/** Test hook: makes one ad ready (or none) in the given placement. */
	public static void setAdReady(String placement, boolean ready) {
		if (ready) {
			readyPlacements.add(placement);
		} else {
			readyPlacements.remove(placement);
		}
	}

	/** The placements of the ads shown so far, oldest first. */
	public static List<String> getShown() {
		return shown;
	}

	/** Asks for an ad; here ads become ready only through setAdReady. */
	public static void fetchAd(Activity activity, String placement, OnAdEventV2 listener) {
	}

	public static boolean isAdReady(String placement) {
		return sessionUserId != null && readyPlacements.contains(placement);
	}

	public static void showReadyAd(Activity activity, String placement, OnAdEventV2 listener) {
		if (!isAdReady(placement)) {
			return;
		}
		readyPlacements.remove(placement);
		shown.add(placement);
		if (listener == null) {
			return;
		}
		AdInfo info = new AdInfo(placement);
		if (!placement.equals(NativeXAdPlacement.Banner)
				&& !placement.equals(NativeXAdPlacement.Interstitial)) {
			listener.onEvent(AdEvent.VIDEO_COMPLETED, info, "");
		}
		listener.onEvent(AdEvent.DISMISSED, info, "");
	}
}
