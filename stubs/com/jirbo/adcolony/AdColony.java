// Stand-in for the AdColony video ad network's client: keeps the configured zones, the reward
// listeners, the zones with an ad ready (only a test's setAdReady makes one ready) and the zones
// whose ad was shown.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdColony {
	static final Set<String> configuredZones = new HashSet<String>();
	static final Set<String> readyZones = new HashSet<String>();
	static final List<AdColonyV4VCListener> listeners = new ArrayList<AdColonyV4VCListener>();
	private static final List<String> shown = new ArrayList<String>();

	public static void configure(Activity activity, String clientOptions, String appId,
			String... zoneIds) {
		configuredZones.addAll(Arrays.asList(zoneIds));
	}

	/** Test hook: makes one ad ready (or none) in the given zone. */
	public static void setAdReady(String zoneId, boolean ready) {
		if (ready) {
			readyZones.add(zoneId);
		} else {
			readyZones.remove(zoneId);
		}
	}

	/** The zone ids of the ads shown so far, oldest first. */
	public static List<String> getShown() {
		return shown;
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
		listeners.add(listener);
	}

	public static void removeV4VCListener(AdColonyV4VCListener listener) {
		listeners.remove(listener);
	}

	public static void pause() {
	}

	public static void resume(Activity activity) {
	}
}
