package com.ralrolor.hotline.service.message;

/**
 * A request that a handler takes through its handle method.
 */
public abstract class BaseRequest {
}
