/*
 * Gives the listener a way to set a cookie's package-level state. init should come last, because
 * after it every setter call is recorded as a change.
 */
package com.brirevio.toolkit.web.cookie;

public class ClientCookieWapper{

	private ClientCookie cookie;
	
	public ClientCookieWapper(ClientCookie cookie){
		this.cookie = cookie;
	}
	
	public void init(){
		this.cookie.inited=true;
	}
	
	public void setIpvalid(boolean ipvalid){
		this.cookie.ipValidate = ipvalid;
	}
	
	public void setCookieWriter(ClientCookieWriter writer){
		cookie.setCookieWriter(writer);
	}
	
	public void setClientIp(String clientIp){
		cookie.clientIp = clientIp;
	}
}
