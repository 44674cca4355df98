package com.ralrolor.hotline.service.message;

import com.demach.konotor.model.Conversation;

import java.io.InputStream;

/**
 * A conversation whose first message is to be sent, with the optional file, picture and thumbnail
 * that go with it.
 */
public class MessageRequest extends BaseRequest {
	private final Conversation conversation;
	private final String filePath;
	/**
	 * The streams are held as given; the request neither opens nor closes them.
	 */
	private final InputStream pictureStream;
	private final InputStream thumbStream;

	/**
	 * Path, picture and thumbnail may each be null when the message has none of them.
	 */
	public MessageRequest(Conversation conversation, String filePath, InputStream pictureStream, InputStream thumbStream) {
		this.conversation = conversation;
		this.filePath = filePath;
		this.pictureStream = pictureStream;
		this.thumbStream = thumbStream;
	}

	public Conversation getConversation() {
		return conversation;
	}

	public String getFilePath() {
		return filePath;
	}

	public InputStream getPictureStream() {
		return pictureStream;
	}

	public InputStream getThumbStream() {
		return thumbStream;
	}
}
