/*
 * A request that carries no data besides its type.
 */
package com.ralrolor.hotline.service.message;

public class ClientVersionRequest extends BaseRequest {
}
