/*
 * Runtime-retained marker with no members, allowed on methods and types, so code can find it by
 * reflection.
 */
package com.brirevio.toolkit.web.cookie;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ClientCookieNotCare {

}
