/*
 * Spring MVC interceptor that checks the client cookie around each handler call through the shared
 * ClientCookieFactory singleton. Before the handler runs, it gives the factory this response and
 * reads the cookie. It redirects if reading throws, or if the cookie is invalid and neither the
 * controller class nor the handler method carries ClientCookieNotCare. After completion it reads
 * the cookie again, writes it back if it changed, and then clears the factory.
 */
package com.brirevio.toolkit.web.spring.cookie;

import com.brirevio.toolkit.web.cookie.ClientCookie;
import com.brirevio.toolkit.web.cookie.ClientCookieFactory;
import com.brirevio.toolkit.web.cookie.ClientCookieNotCare;

import java.io.IOException;
import java.lang.annotation.Annotation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class ClientCookieInterceptor implements HandlerInterceptor {

    private static Logger logger = LoggerFactory.getLogger(ClientCookieInterceptor.class);

    /**
     * cookie无效且处理器未标注ClientCookieNotCare时，跳转到重定向地址
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
                                                                                                     throws Exception {
        // The factory receives the response before any cookie is read, and afterCompletion clears
        // the factory once the request finishes.
        ClientCookieFactory.getInstance().setHttpServletResponse(response);
        ClientCookie cookie = null;
        try {
            cookie = ClientCookieFactory.getInstance().readCookie(request);
        } catch (Exception e) {
            logger.error("mapping cookie error", e);
            redirect(request, response);
            return false;
        }

        // For a HandlerMethod, the controller bean's class is inspected rather than the
        // HandlerMethod wrapper's class; other handler types are inspected as they are.
        Object obj = handler;
        if (handler instanceof HandlerMethod) {
            obj = ((HandlerMethod) handler).getBean();
        }
        ClientCookieNotCare notcare = getAnnotation(obj.getClass().getDeclaredAnnotations(),
            ClientCookieNotCare.class);
        // The method annotation is consulted only when the class has none, so an annotation in
        // either place exempts the handler.
        if (notcare == null && handler instanceof HandlerMethod) {
            notcare = ((HandlerMethod) handler).getMethodAnnotation(ClientCookieNotCare.class);
        }
        // Returning false after the redirect stops the interceptor chain, so the handler never
        // runs.
        if (notcare == null && !cookie.isValid()) {
            redirect(request, response);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Scans linearly and returns the first annotation whose type equals annotationClass exactly,
     * or null if none matches; the cast is unchecked, so T must match annotationClass.
     */
    public static <T> T getAnnotation(Annotation[] annotaions, Class<? extends Annotation> annotationClass) {
        for (int i = 0; i < annotaions.length; i++) {
            if (annotaions[i].annotationType().equals(annotationClass)) {
                return (T) annotaions[i];
            }
        }
        return null;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
                           ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
                                                                                                                      throws Exception {
        ClientCookie cookie = null;
        try {
            cookie = ClientCookieFactory.getInstance().readCookie(request);
            if (cookie != null && cookie.changed()) {
                cookie.update();
            }
        } catch (Exception e) {
            logger.error("mapping cookie error", e);
            redirect(request, response);
            return;
        } finally {
            // Runs even when reading or update throws, so clear() runs after every request.
            ClientCookieFactory.getInstance().clear();
        }

    }

    protected void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String redirectUrl = ClientCookieFactory.getInstance().getRedirectUrl(request);
        response.sendRedirect(redirectUrl);
    }

}
