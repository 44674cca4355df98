/*
 * Builder-style holder for one upload. Each setter returns this so that calls can chain, and
 * KonotorClient.uploadMessage reads the message and up to three streams, any of which may stay
 * null. The message has to be set, because uploadMessage updates it after the server answers.
 */
package com.demach.konotor.client;

import com.demach.konotor.model.Message;

import java.io.InputStream;

/**
 * A message to upload with its optional picture, thumbnail and file.
 */
public class MessageUploadRequest {
	private Message message;
	private InputStream pictureStream;
	private InputStream thumbStream;
	private InputStream fileStream;

	public MessageUploadRequest setMessage(Message message) {
		this.message = message;
		return this;
	}

	public MessageUploadRequest setPictureStream(InputStream pictureStream) {
		this.pictureStream = pictureStream;
		return this;
	}

	public MessageUploadRequest setThumbStream(InputStream thumbStream) {
		this.thumbStream = thumbStream;
		return this;
	}

	public MessageUploadRequest setFileStream(InputStream fileStream) {
		this.fileStream = fileStream;
		return this;
	}

	public Message getMessage() {
		return message;
	}

	public InputStream getPictureStream() {
		return pictureStream;
	}

	public InputStream getThumbStream() {
		return thumbStream;
	}

	public InputStream getFileStream() {
		return fileStream;
	}
}
