package com.brirevio.toolkit.common.bean.config;

import org.springframework.util.SystemPropertyUtils;

public class ConfigUtil {

	/**
	 * Resolves ${...} system-property placeholders in a string value; other values are returned
	 * as they are.
	 */
	public static Object filter(Object value) {
		if (value instanceof String) {
			// Placeholders with no matching system property are left as written; this form does
			// not throw for them. A null value fails the instanceof check and is returned as null.
			return SystemPropertyUtils.resolvePlaceholders((String) value);
		}
		return value;
	}
}
