/*
 * cglib interceptor that first runs the real method. Once the cookie is inited, it records each
 * public method whose name is "set" plus at least one more character into settedMap, under that
 * remainder with its first letter lowercased, and the first argument as value. For example,
 * setUserName("x") records "userName" -> "x".
 */
package com.brirevio.toolkit.web.cookie;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class ClientCookieMothedInterceptor implements MethodInterceptor {
	@Override
	public Object intercept(Object object, Method method, Object[] args,
			MethodProxy methodProxy) throws Throwable {
		ClientCookie cookie = (ClientCookie)object;
		Object result = methodProxy.invokeSuper(cookie, args);
		if(cookie.inited){
			// Checks the PUBLIC bit in the method's modifiers; setters that are not public are
			// never recorded.
			if((method.getModifiers() & Modifier.PUBLIC) >0){
				String name = method.getName();
				if(name.startsWith("set") && name.length()>3){
					char[] fieldChars = name.toCharArray();
					fieldChars[3] = Character.toLowerCase(fieldChars[3]);
					String fieldName = new String(fieldChars,3,fieldChars.length-3);
					if(cookie.settedMap == null){
						cookie.settedMap = new HashMap<String,Object>();
					}
					// A repeated call to a setter overwrites the earlier entry, so the last value
					// set is the one written.
					cookie.settedMap.put(fieldName, args[0]);
				}
			}
		}
		return result;
	}

}
