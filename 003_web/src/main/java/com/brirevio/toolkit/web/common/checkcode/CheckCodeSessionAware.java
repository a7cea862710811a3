/*
 * Declares a paired setter and getter so an implementer can hold a check code session.
 */
package com.brirevio.toolkit.web.common.checkcode;

/**
 * <p/>
 * 给与校验码会话体，通过该方法，接口设置使用
 *
 */
public interface CheckCodeSessionAware {

    void setCheckCodeSession(CheckCodeSession session);

    CheckCodeSession getCheckCodeSession();

}
