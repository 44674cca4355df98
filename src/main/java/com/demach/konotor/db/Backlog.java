package com.demach.konotor.db;

import java.util.Map;

/**
 * A call to retry later: its type (2 message, 3 activity, 5 user update, 7 read status, 8 client
 * version), an optional key and the meta values the retry needs.
 */
public class Backlog {
	private final int type;
	private final String key;
	private Map<String, String> meta;

	/**
	 * An entry whose retry needs no key.
	 */
	public Backlog(int type) {
		this(type, null);
	}

	public Backlog(int type, String key) {
		this.type = type;
		this.key = key;
	}

	/**
	 * Replaces any earlier meta rather than merging, and returns this, so an entry can be built in
	 * one expression.
	 */
	public Backlog withMeta(Map<String, String> meta) {
		this.meta = meta;
		return this;
	}

	public int getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public Map<String, String> getMeta() {
		return meta;
	}
}
