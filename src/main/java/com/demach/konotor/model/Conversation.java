/*
 * Holds one conversation: its id, the alias of its host user and its messages. The constructor
 * keeps the list it is given, and getMessages returns that same list, so a change made through
 * either one is seen by both.
 */
package com.demach.konotor.model;

import java.util.List;

public class Conversation {
	private long conversationId;
	private String conversationHostUserAlias;
	private List<Message> messages;

	public Conversation(long conversationId, String conversationHostUserAlias, List<Message> messages) {
		this.conversationId = conversationId;
		this.conversationHostUserAlias = conversationHostUserAlias;
		this.messages = messages;
	}

	public long getConversationId() {
		return conversationId;
	}

	public String getConversationHostUserAlias() {
		return conversationHostUserAlias;
	}

	public void setConversationHostUserAlias(String conversationHostUserAlias) {
		this.conversationHostUserAlias = conversationHostUserAlias;
	}

	public List<Message> getMessages() {
		return messages;
	}
}
