/*
 * Declares a hook that maps an HTTP request to a redirect URL string.
 */
package com.brirevio.toolkit.web.cookie;

import javax.servlet.http.HttpServletRequest;

public interface ClientNoLoginRedirector {
	public String getRedirectUrl(HttpServletRequest request);
}
