/*
 * A request about user activity, flagging whether a failure should be backlogged.
 */
package com.ralrolor.hotline.service.message;

public class UserActivityRequest extends BaseRequest {
	private final boolean backlogOnFailure;

	public UserActivityRequest(boolean backlogOnFailure) {
		this.backlogOnFailure = backlogOnFailure;
	}

	public boolean isBacklogOnFailure() {
		return backlogOnFailure;
	}
}
