package com.demach.konotor.model;

/**
 * The body of a user update.
 */
public class UserInfo {
	/**
	 * Gson writes this under the key "user" of the update body.
	 */
	private User user;

	public void setUser(User user) {
		this.user = user;
	}
}
