package com.alvenex.pocketbounty.constants;

/** The signed-in account's id and user name, as App holds them (MainActivity sets them from App). */
public class Constants {
	/**
	 * Empty after logout and before MainActivity.onCreate runs.
	 */
	public static String USERID = "";
	public static String USERNAME = "";
}
