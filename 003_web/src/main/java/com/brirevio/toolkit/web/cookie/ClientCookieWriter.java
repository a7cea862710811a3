/*
 * Contract for writing a ClientCookie's changed values onto an HTTP response.
 */
package com.brirevio.toolkit.web.cookie;

import javax.servlet.http.HttpServletResponse;

public interface ClientCookieWriter {
	public void writeCookie(HttpServletResponse response,ClientCookie cookie);
}
