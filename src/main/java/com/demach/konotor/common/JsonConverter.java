/*
 * Turns any object into JSON text and back, using one Gson instance for all calls.
 */
package com.demach.konotor.common;

import com.google.gson.Gson;

public class JsonConverter {
	private final Gson gson = new Gson();

	public String toJson(Object object) {
		return gson.toJson(object);
	}

	public <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}
}
