/*
 * Records how far one conversation of a channel has been read. readUpto is the only value that can
 * be read or changed after construction.
 */
package com.demach.konotor.model;

public class ConversationReadStatus {
	private String channelId;
	private long conversationId;
	private long readUpto;

	public ConversationReadStatus(String channelId, long conversationId, long readUpto) {
		this.channelId = channelId;
		this.conversationId = conversationId;
		this.readUpto = readUpto;
	}

	public long getReadUpto() {
		return readUpto;
	}

	public void setReadUpto(long readUpto) {
		this.readUpto = readUpto;
	}
}
