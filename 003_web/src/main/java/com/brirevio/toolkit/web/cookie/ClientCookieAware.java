/*
 * Callback interface for receiving a cookie object of type T, where T extends ClientCookie.
 */
package com.brirevio.toolkit.web.cookie;

public interface ClientCookieAware<T extends ClientCookie> {
	void setClientCookie(T cookie);
}
