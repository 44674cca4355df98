/*
 * Holds one chat message: its alias, channel, sender alias, text, picture URLs, creation time and
 * read flag, plus a local uploaded flag. The picture URLs have no setters and the constructor
 * leaves them null. createdMillis and read start as 0 and false until they are set.
 */
package com.demach.konotor.model;

/**
 * A chat message of a channel, known by its alias. Whether it has been uploaded is local state
 * and is never sent.
 */
public class Message {
	private String alias;
	private String channelId;
	private String messageUserAlias;
	private String text;
	private String picUrl;
	private String picThumbUrl;
	private long createdMillis;
	private boolean read;
	/**
	 * transient keeps this flag out of Gson's JSON in both directions, so it is neither written
	 * nor read.
	 */
	private transient boolean uploaded;

	public Message(String alias, String channelId, String messageUserAlias, String text) {
		this.alias = alias;
		this.channelId = channelId;
		this.messageUserAlias = messageUserAlias;
		this.text = text;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getMessageUserAlias() {
		return messageUserAlias;
	}

	public void setMessageUserAlias(String messageUserAlias) {
		this.messageUserAlias = messageUserAlias;
	}

	public String getText() {
		return text;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public String getPicThumbUrl() {
		return picThumbUrl;
	}

	public long getCreatedMillis() {
		return createdMillis;
	}

	public void setCreatedMillis(long createdMillis) {
		this.createdMillis = createdMillis;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}
}
