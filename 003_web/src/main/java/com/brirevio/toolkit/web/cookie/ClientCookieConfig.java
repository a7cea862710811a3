/*
 * Holds client cookie settings as plain properties: a cipher algorithm name (DESede, the JCE name
 * for triple DES, by default), the encryption key, a cookie class name, a login URL and two time
 * limits.
 */
package com.brirevio.toolkit.web.cookie;

public class ClientCookieConfig {
	private String algorithm = "DESede";
	private String encryptKey;
	private String cookieClass;
	private String loginUrl;
	
	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Both limits start at -1 and keep it until set; getters return stored values unchecked, with
	 * no unit or range applied.
	 */
	private long maxLifeTime = -1;
	private long maxIdleTime = -1 ;
	
	public long getMaxLifeTime() {
		return maxLifeTime;
	}

	public void setMaxLifeTime(long maxDuringTime) {
		this.maxLifeTime = maxDuringTime;
	}

	public long getMaxIdleTime() {
		return maxIdleTime;
	}

	public void setMaxIdleTime(long maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}

	public String getEncryptKey() {
		return encryptKey;
	}

	public void setEncryptKey(String encryptKey) {
		this.encryptKey = encryptKey;
	}

	public String getCookieClass() {
		return cookieClass;
	}

	public void setCookieClass(String cookieClass) {
		this.cookieClass = cookieClass;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}
}
