package com.alvenex.pocketbounty;

/** One row of the navigation drawer: its title and icon. */
public class NavDrawerItem {
	private final String title;
	/**
	 * A drawable resource id, or -1 when the icon array had no entry.
	 */
	private final int icon;

	public NavDrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}
}
