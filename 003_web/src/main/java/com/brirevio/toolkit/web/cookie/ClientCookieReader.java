/*
 * Declares how a ClientCookie is read from an HTTP request; implementations may throw any
 * exception.
 */
package com.brirevio.toolkit.web.cookie;

import javax.servlet.http.HttpServletRequest;

public interface ClientCookieReader {
	
	ClientCookie readCookie(HttpServletRequest request)throws Exception;
}
