// Stand-in for the AdColony video ad network's rewarded-video (V4VC) listener.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
	void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
