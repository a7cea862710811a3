package com.brirevio.toolkit.common.bean.config;

import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

public class ParameterMapping {

	/**
	 * Sets each named property of the bean through its setter, converting the value to the
	 * property's type. Names the bean has no setter for are skipped.
	 */
	public static void mappingObject(Object bean, Map<String, Object> parameters) {
		BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			// Read-only and unknown names are skipped without a word; a value that cannot be
			// converted still throws from setPropertyValue.
			if (wrapper.isWritableProperty(entry.getKey())) {
				wrapper.setPropertyValue(entry.getKey(), entry.getValue());
			}
		}
	}
}
