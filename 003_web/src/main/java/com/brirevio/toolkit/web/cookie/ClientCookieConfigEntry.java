package com.brirevio.toolkit.web.cookie;

/**
 * One cookie of the mapping file: the browser's cookie name, the ClientCookie property it maps
 * to, and how it is written.
 */
public class ClientCookieConfigEntry {
	/**
	 * The name the browser sends and receives, as set in the mapping file.
	 */
	private String cookieName;
	private String innerCookieName;
	/**
	 * The value is encrypted with the mapping's key before it is written.
	 */
	private boolean secure = false;
	private boolean writable = false;
	private String domain;
	private String path;
	/**
	 * Max age in seconds; -1 keeps the cookie for the browser session, as a servlet Cookie does.
	 */
	private int age = -1;

	public String getCookieName() {
		return cookieName;
	}

	public void setCookieName(String cookieName) {
		this.cookieName = cookieName;
	}

	public String getInnerCookieName() {
		return innerCookieName;
	}

	public void setInnerCookieName(String innerCookieName) {
		this.innerCookieName = innerCookieName;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isWritable() {
		return writable;
	}

	public void setWritable(boolean writable) {
		this.writable = writable;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getAge() {
		return age;
	}

	/**
	 * 0 makes the browser delete the cookie, as with servlet Cookie.setMaxAge; ClientCookie.clear
	 * writes the mask this way.
	 */
	public void setAge(int age) {
		this.age = age;
	}
}
