// Stand-in for the NativeX ad network's placement names.
package com.nativex.monetization.enums;

public final class NativeXAdPlacement {
	public static final String Level_Completed = "Level Completed";
	/** Not a video: shown without a VIDEO_COMPLETED event. */
	public static final String Banner = "banner";
	/** Not a video: shown without a VIDEO_COMPLETED event. */
	public static final String Interstitial = "interstitial";

	private NativeXAdPlacement() {
	}
}
