// Stand-in for the Supersonic mediation SDK's agent (one per process): no rewarded video is
// available until a test calls setAdReady(true); showing an available video uses it up, records
// its placement name and reports opened, rewarded, then closed to the rewarded-video listener.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

import java.util.ArrayList;
import java.util.List;

public class Supersonic {
	private static final Supersonic INSTANCE = new Supersonic();
	private static boolean adReady;
	private static final List<String> shown = new ArrayList<String>();

	private RewardedVideoListener listener;
	private String userId;

	public static Supersonic getInstance() {
		return INSTANCE;
	}

	/** Test hook: makes one rewarded video available (or none). */
	public static void setAdReady(boolean ready) {
		adReady = ready;
	}

	/** The placement names of the videos shown so far, oldest first. */
	public static List<String> getShown() {
		return shown;
	}

	public void initRewardedVideo(Activity activity, String appKey, String userId) {
		this.userId = userId;
		if (listener != null) {
			listener.onRewardedVideoInitSuccess();
		}
	}

	public void setRewardedVideoListener(RewardedVideoListener listener) {
		this.listener = listener;
	}

	public void removeRewardedVideoListener() {
		listener = null;
	}

	public boolean isRewardedVideoAvailable() {
		return userId != null && adReady;
	}

	public void showRewardedVideo(String placementName) {
		RewardedVideoListener l = listener;
		if (!isRewardedVideoAvailable()) {
			if (l != null) {
				l.onRewardedVideoShowFail(new SupersonicError(510, "No ads to show"));
			}
			return;
		}
		adReady = false;
		shown.add(placementName);
		if (l != null) {
			l.onRewardedVideoAdOpened();
			l.onRewardedVideoAdRewarded(new Placement(placementName));
			l.onRewardedVideoAdClosed();
		}
	}
}
