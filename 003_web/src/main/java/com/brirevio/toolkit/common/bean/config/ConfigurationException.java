/*
 * Unchecked exception carrying a message and the failure that caused it.
 */
package com.brirevio.toolkit.common.bean.config;

public class ConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
