/*
 * Contract for objects that hold a CheckCodeSession through a setter and a getter.
 */
package com.brirevio.toolkit.web.checkcode;

public interface CheckCodeSessionAware {
    public void setCheckCodeSession(CheckCodeSession session);

    public CheckCodeSession getCheckCodeSession();
}
