/*
 * Process-wide singleton through which callers read and write cookies. It forwards to the reader,
 * writer and redirector that the listener registers, and keeps the current thread's response and
 * cookie in ThreadLocals. readCookie caches the cookie as a request attribute, so one request
 * builds it only once.
 */
package com.brirevio.toolkit.web.cookie;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public   class ClientCookieFactory implements ClientCookieWriter,ClientCookieReader ,ClientNoLoginRedirector{
	private ThreadLocal<HttpServletResponse> responseLocal = new ThreadLocal<HttpServletResponse>();
	private ThreadLocal<ClientCookie> cookieLocal = new ThreadLocal<ClientCookie>();
	private static ClientCookieFactory factory = new ClientCookieFactory();
	
	public static ClientCookieFactory getInstance(){
		return factory;
	}
	
	/**
	 * ClientCookie.save, update and clear fetch the response from here, so it has to be set on the
	 * same thread first.
	 */
	public void setHttpServletResponse(HttpServletResponse response){
		responseLocal.set(response);
	}
	
	public HttpServletResponse getHttpServletResponse(){
		return responseLocal.get();
	}
	
	/**
	 * Removes both thread values; until then they stay on the thread for whatever request it
	 * serves next.
	 */
	public void clear(){
		responseLocal.remove();
		cookieLocal.remove();
	}
	
	private ClientCookieFactory(){}
	
	private ClientCookieWriter writer; 
	private ClientCookieReader reader; 
	private ClientNoLoginRedirector redirector;

	public void setWriter(ClientCookieWriter writer) {
		this.writer = writer;
	}

	public void setReader(ClientCookieReader reader) {
		this.reader = reader;
	}

	public void setRedirector(ClientNoLoginRedirector redirector) {
		this.redirector = redirector;
	}

	public ClientCookie getClientCookie(){
		return cookieLocal .get();
	}
	
	
	@Override
	public void writeCookie(HttpServletResponse response, ClientCookie cookie) {
		this.writer.writeCookie(response, cookie);
	}
	
	@Override
	public ClientCookie readCookie(HttpServletRequest request) throws Exception {
		ClientCookie cookie = (ClientCookie)request.getAttribute("clientCookie");
		if(cookie == null){
			cookie = this.reader.readCookie(request);
			if(cookie != null){
				// Replaces the address the listener set from getRemoteAddr with getRemoteHost, so
				// the IP check compares against the host value.
				cookie.clientIp = request.getRemoteHost();
			}
			request.setAttribute("clientCookie", cookie);
			cookieLocal.set(cookie);
		}
		return cookie;
	}

	@Override
	public String getRedirectUrl(HttpServletRequest request) {
		return this.redirector.getRedirectUrl(request);
	}
	
	
	
	
}
