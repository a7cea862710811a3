/*
 * True for null or a zero-length string; whitespace-only text counts as content.
 */
package com.brirevio.toolkit.common.util;

public class StringUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
