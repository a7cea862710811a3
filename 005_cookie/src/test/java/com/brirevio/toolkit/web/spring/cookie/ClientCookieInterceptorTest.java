/*
 * Drives ClientCookieInterceptor with Spring mock requests after ClientCookieContextLoaderListener
 * has loaded cookieMapping.xml from the test classpath. The assertions pin that mapping: uid
 * carries the login id as a browser-session cookie, mk the encrypted mask, nk the nick with a max
 * age of 3600. The mask key and algorithm are "test key" and DESede, and the login page is /login.
 * The current cookie is fetched from the ClientCookieFactory singleton between preHandle and
 * afterCompletion, and afterCompletion empties it again.
 */
package com.brirevio.toolkit.web.spring.cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirevio.toolkit.common.security.SymmetricEncrypt.SymmetricAlgorithm;
import com.brirevio.toolkit.common.security.SymmetricEncryptFactory;
import com.brirevio.toolkit.web.cookie.ClientCookie;
import com.brirevio.toolkit.web.cookie.ClientCookieContextLoaderListener;
import com.brirevio.toolkit.web.cookie.ClientCookieFactory;
import com.brirevio.toolkit.web.cookie.ClientCookieNotCare;

import java.net.URLEncoder;
import java.util.function.Consumer;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.Cookie;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.method.HandlerMethod;

public class ClientCookieInterceptorTest {

	/** The web app's cookie class, named by cookieClass in cookieMapping.xml. */
	public static class LoginCookie extends ClientCookie {
		/**
		 * The mapping binds this property to the uid cookie and nick to nk.
		 */
		private String loginId;
		private String nick;

		@Override
		public String getLoginId() {
			return loginId;
		}

		public void setLoginId(String loginId) {
			this.loginId = loginId;
		}

		public String getNick() {
			return nick;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}
	}

	/**
	 * hello is guarded by the mask check, while login is exempted by the annotation on the method.
	 */
	public static class Controller {
		public void hello() {
		}

		@ClientCookieNotCare
		public void login() {
		}
	}

	/**
	 * Annotating the class exempts every handler method it declares.
	 */
	@ClientCookieNotCare
	public static class OpenController {
		public void page() {
		}
	}

	private final ClientCookieInterceptor interceptor = new ClientCookieInterceptor();
	private HandlerMethod hello;
	private HandlerMethod login;

	@Before
	public void startListener() throws Exception {
		// Each test reloads the mapping, so the placeholder test's reloads cannot leak into the
		// others.
		start("/cookieMapping.xml");
		hello = new HandlerMethod(new Controller(), "hello");
		login = new HandlerMethod(new Controller(), "login");
	}

	private static void start(String mappingFile) {
		MockServletContext context = new MockServletContext();
		context.addInitParameter("cookieMappingFile", mappingFile);
		// Calls contextInitialized directly, as a container would at startup, with
		// cookieMappingFile naming the mapping resource.
		new ClientCookieContextLoaderListener().contextInitialized(new ServletContextEvent(context));
	}

	private static MockHttpServletRequest request(String uri, Cookie... cookies) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.setCookies(cookies);
		return request;
	}

	private static LoginCookie current() {
		return (LoginCookie) ClientCookieFactory.getInstance().getClientCookie();
	}

	/** preHandle, the handler's body and afterCompletion, as DispatcherServlet runs them. */
	private MockHttpServletResponse handle(MockHttpServletRequest request, HandlerMethod handler,
			Consumer<LoginCookie> body) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The body runs only if preHandle let the request through.
		assertTrue(interceptor.preHandle(request, response, handler));
		body.accept(current());
		// afterCompletion writes the changed cookies to the response and clears the factory's
		// current cookie and response.
		interceptor.afterCompletion(request, response, handler, null);
		return response;
	}

	private MockHttpServletResponse login(String loginId) throws Exception {
		// Goes through the exempt login handler because no valid mask exists yet. save then writes
		// uid and mk.
		return handle(request("/login"), login, cookie -> {
			cookie.setLoginId(loginId);
			cookie.save();
		});
	}

	@Test
	public void requestWithoutValidMaskIsRedirectedUnlessHandlerIsNotCare() throws Exception {
		MockHttpServletRequest request = request("/hello");
		request.setQueryString("a=1&b=2");
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertFalse(interceptor.preHandle(request, response, hello));
		assertEquals("http://localhost/login?redirect=" + URLEncoder.encode("http://localhost/hello?a=1&b=2", "utf8"),
				response.getRedirectedUrl());

		assertTrue(interceptor.preHandle(request("/login"), new MockHttpServletResponse(), login));
		HandlerMethod page = new HandlerMethod(new OpenController(), "page");
		assertTrue(interceptor.preHandle(request("/page"), new MockHttpServletResponse(), page));
	}

	@Test
	public void loginWritesTheLoginIdAndAnEncryptedMaskThatTheNextRequestAccepts() throws Exception {
		MockHttpServletResponse response = login("bob");
		assertEquals("bob", response.getCookie("uid").getValue());
		assertEquals("a browser-session cookie", -1, response.getCookie("uid").getMaxAge());
		String mask = response.getCookie("mk").getValue();
		// The mask is encrypted, so the login id cannot be read from it.
		assertFalse(mask.contains("bob"));

		// Sending the response cookies back lets preHandle decrypt mk and fill the cookie for this
		// request.
		assertTrue(interceptor.preHandle(request("/hello", response.getCookies()), new MockHttpServletResponse(), hello));
		assertEquals("bob", current().getLoginId());
		assertTrue(current().getMask().startsWith("bob|"));
	}

	@Test
	public void afterCompletionWritesBackAChangedCookieKeepingTheFirstTime() throws Exception {
		long first = System.currentTimeMillis() - 10 * 60 * 1000;
		long last = first + 5 * 60 * 1000;
		// A hand-built mask, first seen 10 minutes ago and last seen 5 minutes ago, encrypted with
		// the mapping's algorithm and key so that preHandle accepts it.
		String mask = SymmetricEncryptFactory.encryptWithHex(SymmetricAlgorithm.DESede,
				"bob|localhost|" + first + "|" + last, "test key");
		Cookie[] cookies = { new Cookie("uid", "bob"), new Cookie("mk", mask) };

		// A cookie left unchanged by the handler produces no Set-Cookie at all.
		assertEquals(0, handle(request("/hello", cookies), hello, cookie -> {}).getCookies().length);

		MockHttpServletResponse response = handle(request("/hello", cookies), hello, cookie -> cookie.setNick("Y"));
		assertEquals("Y", response.getCookie("nk").getValue());
		assertEquals(3600, response.getCookie("nk").getMaxAge());
		assertNull(ClientCookieFactory.getInstance().getClientCookie());
		assertNull(ClientCookieFactory.getInstance().getHttpServletResponse());

		Cookie[] updated = { new Cookie("uid", "bob"), response.getCookie("nk"), response.getCookie("mk") };
		assertTrue(interceptor.preHandle(request("/hello", updated), new MockHttpServletResponse(), hello));
		assertEquals("Y", current().getNick());
		// The rewritten mask keeps the original first time but moves the last time forward to the
		// request.
		assertEquals(first, current().getCookieMask().getFirstTime());
		assertTrue(current().getCookieMask().getLastTime() > last);
	}

	@Test
	public void clearWritesTheMaskWithMaxAgeZero() throws Exception {
		Cookie[] cookies = login("bob").getCookies();
		// Clearing writes mk with max age 0, which tells the browser to drop it.
		MockHttpServletResponse response = handle(request("/logout", cookies), hello, ClientCookie::clear);
		assertEquals(0, response.getCookie("mk").getMaxAge());
	}

	@Test
	public void tamperedSecureValueReadsAsNullAndIsRedirected() throws Exception {
		String mask = login("bob").getCookie("mk").getValue();
		// Cutting the last two hex characters breaks decryption, so the mask reads as null and the
		// request is redirected.
		Cookie tampered = new Cookie("mk", mask.substring(0, mask.length() - 2));
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertFalse(interceptor.preHandle(request("/hello", new Cookie("uid", "bob"), tampered), response, hello));
		assertNull(current().getMask());
		assertTrue(response.getRedirectedUrl().startsWith("http://localhost/login?redirect="));
	}

	@Test
	public void mappingFileLocationResolvesPlaceholdersAndLoadsUrls() {
		// Resolves the ${...} placeholder from a system property, then loads the same file through
		// a classpath: URL. The test passes as long as neither load throws.
		System.setProperty("toolkit.cookie.mapping", "cookieMapping.xml");
		start("/${toolkit.cookie.mapping}");
		start("classpath:cookieMapping.xml");
	}
}
