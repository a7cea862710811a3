/*
 * ClientCookie subclass for the example app. The overridden getLoginId supplies the login id the
 * mask check compares against, and nick is an extra value the mapping can store.
 */
package com.brirevio.toolkit.example;

import com.brirevio.toolkit.web.cookie.ClientCookie;

/**
 * The example's cookie class, named by cookieClass in WEB-INF/cookieMapping.xml.
 */
public class ExampleCookie extends ClientCookie {
	private String loginId;
	private String nick;

	@Override
	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}
}
