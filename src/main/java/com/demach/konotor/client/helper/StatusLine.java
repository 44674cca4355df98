/*
 * Immutable pair of an HTTP status code and reason phrase, as HttpHelper reads them from the
 * connection.
 */
package com.demach.konotor.client.helper;

public class StatusLine {
	private final int statusCode;
	private final String reasonPhrase;

	public StatusLine(int statusCode, String reasonPhrase) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}
}
