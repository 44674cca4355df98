/*
 * Client for a support server, addressed by the server URL, app id and user alias stored in
 * HotlinePreferences. Each public call builds a JSON body and sends it through post, which
 * assembles the URL, posts through HttpHelper and turns IO errors and non-2xx statuses into
 * KonotorException. The message and version calls then parse the reply with JsonConverter.
 */
package com.demach.konotor.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.demach.konotor.client.helper.ApiResponse;
import com.demach.konotor.client.helper.HttpHelper;
import com.demach.konotor.common.JsonConverter;
import com.demach.konotor.model.Message;
import com.demach.konotor.model.UserInfo;
import com.ralrolor.hotline.common.HotlinePreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The support server's client for the current user: POSTs JSON to
 * {server URL}/app/{app id}/user/{user alias}[/action]; throws KonotorException on failure.
 */
public class KonotorClient {
	public static final String SDK_VERSION = "1.0";
	private final Context context;
	private final JsonConverter json = new JsonConverter();

	public KonotorClient(Context context) {
		this.context = context;
	}

	/** Uploads the message with its streams (base64) and returns the message the server created. */
	public Message uploadMessage(MessageUploadRequest request) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("message", request.getMessage());
		// An absent stream becomes null in the body. A present stream is read to its end and held
		// in memory before encoding, and the caller keeps ownership and closing of it.
		body.put("picture", encode(request.getPictureStream()));
		body.put("thumb", encode(request.getThumbStream()));
		body.put("file", encode(request.getFileStream()));
		Message created = json.fromJson(post("/messages", json.toJson(body)).getBody(), Message.class);
		// the sent message takes the server's created time
		request.getMessage().setCreatedMillis(created.getCreatedMillis());
		request.getMessage().setUploaded(true);
		return created;
	}

	public void registerUserActivity() {
		post("/activity", "{}");
	}

	public void updateUser(UserInfo userInfo) {
		post("", json.toJson(userInfo));
	}

	/** Sends the app's and the SDK's versions; true when the server took them. */
	public boolean updateClientVersion() {
		Map<String, Object> body = new HashMap<String, Object>();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			body.put("appVersionName", info.versionName);
			body.put("appVersionCode", info.getLongVersionCode());
		} catch (PackageManager.NameNotFoundException e) {
			throw new KonotorException("No package info: " + e.getMessage());
		}
		body.put("sdkVersion", SDK_VERSION);
		Map<?, ?> answer = json.fromJson(post("/version", json.toJson(body)).getBody(), Map.class);
		// A missing success key, or any value other than true, gives false.
		return Boolean.TRUE.equals(answer.get("success"));
	}

	private ApiResponse post(String path, String body) {
		HotlinePreferences preferences = HotlinePreferences.getInstance(context);
		// The app id and alias are URL-encoded as path segments, and the server URL is used
		// unchanged. The empty path used by updateUser posts to the user resource itself.
		String url = preferences.getServerUrl() + "/app/" + Uri.encode(preferences.getAppId()) + "/user/"
				+ Uri.encode(preferences.getUserAlias()) + path;
		ApiResponse response;
		try {
			response = new HttpHelper().postJson(url, body);
		} catch (IOException e) {
			throw new KonotorException("POST " + url + " failed: " + e);
		}
		int statusCode = response.getStatusLine().getStatusCode();
		// Integer division keeps only the status class: 204 / 100 is 2 and passes, while 302 gives
		// 3 and 404 gives 4, and both throw.
		if (statusCode / 100 != 2) {
			throw new KonotorException("sc: " + statusCode + " m: " + HttpHelper.getResponseMessage(response));
		}
		return response;
	}

	private static String encode(InputStream stream) {
		// Passes null through as null, so an absent attachment is sent as null and not as an empty
		// string.
		if (stream == null) {
			return null;
		}
		try {
			return Base64.getEncoder().encodeToString(stream.readAllBytes());
		} catch (IOException e) {
			throw new KonotorException("Cannot read stream: " + e);
		}
	}
}
