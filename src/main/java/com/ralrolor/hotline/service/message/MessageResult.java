package com.ralrolor.hotline.service.message;

/**
 * What a handler answers to a request.
 */
public interface MessageResult {
}
