// Stand-in for the Supersonic mediation SDK's ad placement: a named placement.
package com.supersonic.mediationsdk.model;

public class Placement {
	private final String placementName;

	public Placement(String placementName) {
		this.placementName = placementName;
	}
}
