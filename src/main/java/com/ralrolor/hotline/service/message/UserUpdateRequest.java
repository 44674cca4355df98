/*
 * A request that hands a handler the User it carries.
 */
package com.ralrolor.hotline.service.message;

import com.demach.konotor.model.User;

public class UserUpdateRequest extends BaseRequest {
	private final User user;

	public UserUpdateRequest(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}
