// Stand-in for the AdColony video ad network's rewarded (V4VC) ad of one zone: ready only when
// the zone was configured and a test made an ad ready there; showing it uses the ad up and
// hands a successful reward to the V4VC listeners.
package com.jirbo.adcolony;

import java.util.ArrayList;

public class AdColonyV4VCAd {
	private final String zoneId;

	public AdColonyV4VCAd(String zoneId) {
		this.zoneId = zoneId;
	}

	public boolean isReady() {
		return AdColony.configuredZones.contains(zoneId) && AdColony.readyZones.contains(zoneId);
	}

	public void show() {
		if (!isReady()) {
			return;
		}
		AdColony.readyZones.remove(zoneId);
		AdColony.getShown().add(zoneId);
		AdColonyV4VCReward reward = new AdColonyV4VCReward(true);
		for (AdColonyV4VCListener l : new ArrayList<AdColonyV4VCListener>(AdColony.listeners)) {
			l.onAdColonyV4VCReward(reward);
		}
	}
}
