// Stand-in for the NativeX ad network's description of a shown ad: its placement.
package com.nativex.monetization.mraid;

public class AdInfo {
	private final String placement;

	public AdInfo(String placement) {
		this.placement = placement;
	}
}
