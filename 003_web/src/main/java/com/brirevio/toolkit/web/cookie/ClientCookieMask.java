/*
 * Parses and rebuilds a four-field mask: login id, client IP, first time and last time. The
 * constructor marks it valid only when exactly four fields exist and both times parse as longs, so
 * callers should check isValid first.
 */
package com.brirevio.toolkit.web.cookie;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class ClientCookieMask implements Serializable {
	private static final long serialVersionUID = 1L;
	public static char SPLITER = '|';
	
	private long lastTime = -1;
	private long firstTime = -1;
	private String loginId;
	private String clientIp;
	private boolean valid = false;
	
	public ClientCookieMask(String mask){
		String[] tmp = StringUtils.split(mask, SPLITER);
		if(tmp != null && tmp.length == 4){
			this.loginId = tmp[0];
			this.clientIp = tmp[1];
			try{
				this.firstTime = Long.parseLong(tmp[2]);
			}catch(NumberFormatException e){
				this.firstTime=0;
				this.valid = false;
				return;
			}
			try{
				this.lastTime = Long.parseLong(tmp[3]);
			}catch(NumberFormatException e){
				this.lastTime=0;
				this.valid = false;
				return;
			}
			this.valid = true;
		}else{
			this.valid = false;
		}
	}
	public boolean isValid(){
		return valid;
	}
	public long getLastTime() {
		return lastTime;
	}
	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}
	public long getFirstTime() {
		return firstTime;
	}
	public void setFirstTime(long firstTime) {
		this.firstTime = firstTime;
	}
	public String getClientIp() {
		return clientIp;
	}
	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}
	public String getLoginId() {
		return loginId;
	}
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	@Override
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(getLoginId());
		buffer.append(ClientCookie.SPLITER).append(this.clientIp);
		buffer.append(ClientCookie.SPLITER).append(this.firstTime);
		// The fourth field is the time of this call, not the stored lastTime, so repeated calls
		// differ.
		buffer.append(ClientCookie.SPLITER).append(System.currentTimeMillis());
		return buffer.toString();
	}
}
