package com.demach.konotor.client.helper;

/**
 * A server's answer: its status line and body.
 */
public class ApiResponse {
	private final StatusLine statusLine;
	private final String body;

	/**
	 * The body is "" rather than null when HttpHelper had nothing to read.
	 */
	public ApiResponse(StatusLine statusLine, String body) {
		this.statusLine = statusLine;
		this.body = body;
	}

	public StatusLine getStatusLine() {
		return statusLine;
	}

	public String getBody() {
		return body;
	}
}
