/*
 * Base login cookie whose state is a mask string of login id, client IP and two millisecond
 * timestamps, joined by '|'. isValid decodes the mask through ClientCookieMask and checks it
 * against the login id, the lifetime and idle limits, and, when enabled, the client IP. save,
 * update and clear rewrite the mask and pass the cookie to the writer along with the current
 * thread's response from ClientCookieFactory, then empty settedMap. The package-level fields let
 * the setter interceptor, the wrapper and the factory in this package set state that has no public
 * setter.
 */
package com.brirevio.toolkit.web.cookie;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class ClientCookie{
	private ClientCookieWriter cookieWriter;
	public static char SPLITER = '|';
	public static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * cookie的最大存活时间：单位是分钟
	 */
	private long maxLifeTime = -1;
	
	/**
	 * cookie的最大空闲时间：单位是分钟
	 */
	private long maxIdleTime = -1;
	
	
	
	public long getMaxIdleTime() {
		return maxIdleTime;
	}

	public void setMaxIdleTime(long maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}
	
	/**
	 * Set to true by ClientCookieWapper.init once the cookie has been filled from the request;
	 * only after that does the interceptor record setter calls.
	 */
	boolean inited = false;
	/**
	 * Maps property name to value for each public setter called after init; the writer turns these
	 * entries into response cookies, and it is cleared after each write.
	 */
	Map<String,Object> settedMap; 
	boolean ipValidate= false;
	String clientIp;
	
	/**
	 * @return the maxLifeTime
	 */
	public long getMaxLifeTime() {
		return maxLifeTime;
	}

	/**
	 * @param maxLifeTime the maxLifeTime to set
	 */
	public void setMaxLifeTime(long maxLifeTime) {
		this.maxLifeTime = maxLifeTime;
	}
	
	
	
	public String getClientIp() {
		return clientIp;
	}

	public abstract String getLoginId();

	private ClientCookieMask cookieMask;
	
	/**
	 * Checks run in order and the first failure returns false: a non-empty mask, a decodable mask,
	 * a matching login id, the lifetime, the idle time, then the IP.
	 */
	public boolean isValid(){
		if(StringUtils.isEmpty(mask)){
			return false;
		}
		ClientCookieMask cookieMask = getCookieMask();
		if(cookieMask != null){
			if(!cookieMask.isValid()){
				return false;
			}
			if(!StringUtils.equals(getLoginId(),cookieMask.getLoginId())){
				return false;
			}
			if(!validDuringTime(cookieMask.getFirstTime())){
				return false;
			}
			if(!validIdleTime(cookieMask.getLastTime())){
				return false;
			}
			if(ipValidate && !StringUtils.equals(this.getClientIp(), cookieMask.getClientIp())){
				return false;
			}
			return true;
		}
		return false;
	}
	
	protected String generatMask(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(getLoginId());
		buffer.append(SPLITER).append(clientIp);
		buffer.append(SPLITER).append(System.currentTimeMillis());
		buffer.append(SPLITER).append(System.currentTimeMillis());
		return buffer.toString();
	}
	
	/**
	 * Minutes are converted to milliseconds, so 30 becomes 1,800,000; a zero or negative limit
	 * turns the idle check off.
	 */
	protected boolean validIdleTime(long lastTime){
		if(maxIdleTime>0){
			if((System.currentTimeMillis()-lastTime) < (maxIdleTime*60*1000)){
				return true;
			}else{
				return false;
			}
		}else{
			return true;
		}
	}
	
	/**
	 * Measured from the first time, which update never changes, so activity cannot stretch the
	 * lifetime; a limit of zero or less turns the check off.
	 */
	protected boolean validDuringTime(long firstTime){
		if(maxLifeTime>0){
			if((System.currentTimeMillis()-firstTime) < (maxLifeTime*60*1000)){
				return true;
			}else{
				return false;
			}
		}else{
			return true;
		}
	}
	
	void setCookieWriter(ClientCookieWriter writer){
		this.cookieWriter = writer;
	}
	
	public String getMask() {
		return mask;
	}

	/**
	 * The mask is decoded lazily and cached; setMask drops the cached copy.
	 */
	public ClientCookieMask getCookieMask(){
		if(cookieMask == null){
			cookieMask = new ClientCookieMask(mask); 
		}
		return cookieMask;
	}
	
	public void setMask(String mask) {
		this.mask = mask;
		this.cookieMask = null;
	}

	private String mask;

	public void save(){
		this.setMask(generatMask());
		cookieWriter.writeCookie(ClientCookieFactory.getInstance().getHttpServletResponse(), this);
		settedMap.clear();
	}
	
	/**
	 * An invalid cookie gets a fresh mask. A valid one keeps its first time and only refreshes the
	 * last time, which slides the idle window forward.
	 */
	public void update(){
		if(!isValid()){
			this.setMask(generatMask());
		}else{
			this.getCookieMask().setLastTime(System.currentTimeMillis());
			this.setMask(getCookieMask().toString());
		}
		cookieWriter.writeCookie(ClientCookieFactory.getInstance().getHttpServletResponse(), this);
		settedMap.clear();
	}
	
	/**
	 * With a null mask, isValid returns false from then on.
	 */
	public void clear(){
		this.setMask(null);
		cookieWriter.writeCookie(ClientCookieFactory.getInstance().getHttpServletResponse(), this);
		settedMap.clear();
	}
	
	public boolean changed(){
		if(settedMap != null && settedMap.size()>0){
			return true;
		}else{
			return false;
		}
	}
	
}
