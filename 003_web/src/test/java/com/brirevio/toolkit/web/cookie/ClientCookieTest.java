package com.brirevio.toolkit.web.cookie;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClientCookieTest {

	static class LoginCookie extends ClientCookie {
		String loginId = "bob";

		@Override
		public String getLoginId() {
			return loginId;
		}
	}

	private static final long MINUTE = 60 * 1000;

	private LoginCookie cookie(String loginId, String ip, long firstAgo, long lastAgo) {
		long now = System.currentTimeMillis();
		LoginCookie cookie = new LoginCookie();
		// The mask's IP is compared with clientIp only after ipValidate is set to true.
		cookie.clientIp = "10.0.0.1";
		cookie.setMaxLifeTime(60);
		cookie.setMaxIdleTime(30);
		cookie.setMask(loginId + "|" + ip + "|" + (now - firstAgo) + "|" + (now - lastAgo));
		return cookie;
	}

	@Test
	public void isValidChecksLoginIdTimeLimitsAndIp() {
		assertTrue(cookie("bob", "10.0.0.1", 59 * MINUTE, 29 * MINUTE).isValid());
		assertFalse("another login id", cookie("eve", "10.0.0.1", 0, 0).isValid());
		assertFalse("life limit passed", cookie("bob", "10.0.0.1", 61 * MINUTE, 0).isValid());
		assertFalse("idle limit passed", cookie("bob", "10.0.0.1", 0, 31 * MINUTE).isValid());

		LoginCookie otherIp = cookie("bob", "10.0.0.2", 0, 0);
		assertTrue("ip not checked", otherIp.isValid());
		otherIp.ipValidate = true;
		assertFalse("another ip", otherIp.isValid());

		LoginCookie noLimits = cookie("bob", "10.0.0.1", 1000 * MINUTE, 1000 * MINUTE);
		noLimits.setMaxLifeTime(0);
		noLimits.setMaxIdleTime(-1);
		assertTrue("limits of zero or less are off", noLimits.isValid());

		// With no mask set at all, the cookie is invalid.
		LoginCookie noMask = new LoginCookie();
		assertFalse(noMask.isValid());
	}

	@Test
	public void maskNeedsFourFieldsAndNumericTimes() {
		// Fewer than four fields, or a first or last time that is not a number, makes the mask
		// invalid.
		assertTrue(new ClientCookieMask("bob|10.0.0.1|1|2").isValid());
		assertFalse(new ClientCookieMask("bob|10.0.0.1|1").isValid());
		assertFalse(new ClientCookieMask("bob|10.0.0.1|x|2").isValid());
		assertFalse(new ClientCookieMask("bob|10.0.0.1|1|x").isValid());
	}
}
