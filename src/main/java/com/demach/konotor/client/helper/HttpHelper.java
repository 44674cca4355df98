/*
 * Performs one blocking JSON POST over HttpURLConnection and packs the status, reason phrase and
 * body into an ApiResponse, leaving status checks to the caller.
 */
package com.demach.konotor.client.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpHelper {

	/** POSTs a JSON body and returns the answer, whatever its status. */
	public ApiResponse postJson(String url, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Allows 15 s to connect and 30 s per read; going past either throws
			// SocketTimeoutException, which is an IOException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			int statusCode = connection.getResponseCode();
			// Statuses below 400 are read from the normal stream and the rest from the error
			// stream, which may be null when the server sent no body; the body then stays "".
			InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = "";
			if (in != null) {
				try (InputStream stream = in) {
					body = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			return new ApiResponse(new StatusLine(statusCode, connection.getResponseMessage()), body);
		} finally {
			// Runs in finally, so the connection is released even when writing or reading throws.
			connection.disconnect();
		}
	}

	/** The server's message: the body when it has one, else the reason phrase. */
	public static String getResponseMessage(ApiResponse response) {
		String body = response.getBody();
		// A null or empty body falls back to the reason phrase, which can itself be null.
		return body == null || body.isEmpty() ? response.getStatusLine().getReasonPhrase() : body;
	}
}
