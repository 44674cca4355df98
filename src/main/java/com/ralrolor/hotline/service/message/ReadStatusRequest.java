package com.ralrolor.hotline.service.message;

/**
 * Marks a channel's conversation read up to a time; 0 means up to the newest stored message.
 */
public class ReadStatusRequest extends BaseRequest {
	private final String channelId;
	private final long conversationId;
	/**
	 * 0 asks to mark everything up to the newest stored message; any other value is the time
	 * given.
	 */
	private final long readUpto;

	public ReadStatusRequest(String channelId, long conversationId, long readUpto) {
		this.channelId = channelId;
		this.conversationId = conversationId;
		this.readUpto = readUpto;
	}

	public String getChannelId() {
		return channelId;
	}

	public long getConversationId() {
		return conversationId;
	}

	public long getReadUpto() {
		return readUpto;
	}
}
