package com.demach.konotor.client;

/**
 * A server call that failed or was refused.
 */
public class KonotorException extends RuntimeException {

	/**
	 * Unchecked, so it passes callers without a throws clause.
	 */
	public KonotorException(String message) {
		super(message);
	}
}
