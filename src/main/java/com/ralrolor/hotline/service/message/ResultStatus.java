/*
 * A handler's answer that only says whether the request succeeded; toString shows the flag.
 */
package com.ralrolor.hotline.service.message;

public class ResultStatus implements MessageResult {
	private final boolean success;

	public ResultStatus(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	public String toString() {
		return "ResultStatus[success=" + success + "]";
	}
}
