/*
 * Example Spring MVC controller showing the cookie lifecycle. /login, exempt from the cookie
 * check, saves the login id. /hello reads the request's cookie and may set a nick. /logout clears
 * it. Each handler fetches the current request's cookie from ClientCookieFactory, which
 * ClientCookieInterceptor fills before the handler runs and writes back afterwards.
 */
package com.brirevio.toolkit.example;

import com.brirevio.toolkit.web.cookie.ClientCookieFactory;
import com.brirevio.toolkit.web.cookie.ClientCookieNotCare;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class HelloController {

	@ClientCookieNotCare
	@RequestMapping("/login")
	public void login(@RequestParam(value = "loginId", required = false) String loginId,
			HttpServletResponse response) throws IOException {
		// Rejects a missing or empty loginId with 400 before anything is saved.
		if (loginId == null || loginId.isEmpty()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			write(response, "a loginId is needed: /login?loginId=...");
			return;
		}
		ExampleCookie cookie = cookie();
		cookie.setLoginId(loginId);
		// Saving writes the login id and a fresh mask, so later requests pass the interceptor's
		// check.
		cookie.save();
		write(response, "logged in as " + loginId);
	}

	@RequestMapping("/hello")
	public void hello(@RequestParam(value = "nick", required = false) String nick,
			HttpServletResponse response) throws IOException {
		ExampleCookie cookie = cookie();
		if (nick != null) {
			// Written back by ClientCookieInterceptor when the request completes.
			cookie.setNick(nick);
		}
		// A nick set earlier in this request, or read from its cookie, is shown. Without one, only
		// the login id is printed.
		write(response, "hello " + cookie.getLoginId() + (cookie.getNick() == null ? "" : ", nick " + cookie.getNick()));
	}

	@RequestMapping("/logout")
	public void logout(HttpServletResponse response) throws IOException {
		// Clearing expires the mask cookie, so the next /hello is redirected to login.
		cookie().clear();
		write(response, "logged out");
	}

	private static ExampleCookie cookie() {
		return (ExampleCookie) ClientCookieFactory.getInstance().getClientCookie();
	}

	/**
	 * Not flushed, so the response is not committed before the interceptor adds its cookies.
	 */
	private static void write(HttpServletResponse response, String text) throws IOException {
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().println(text);
	}
}
