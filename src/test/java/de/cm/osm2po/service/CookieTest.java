/*
 * Checks the header string Cookie's builder produces, reading cookies back from a Cookie request
 * header, and encryption tied to a key. An encrypted value starts with SECRET_PREFIX. fromHeaders
 * decrypts it back only with the same key, and with a null key it returns the stored text
 * unchanged.
 */
package de.cm.osm2po.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.Headers;

import java.time.Month;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CookieTest {

	private static final String KEY = "ABCDEFGHIJKLMNOPQRSTUVWX";

	@Test
	void buildReadBackAndDecryptOnlyWithItsKey() {
		// Expires is given here but not printed, because Max-Age is set; the next case shows
		// Expires when it stands alone.
		assertEquals("a=1; Max-Age=120; Domain=example.org; Path=/p; Secure; HttpOnly; SameSite=Lax",
				Cookie.builder("a", "1").maxAgeMinutes(2).domain("example.org").path("/p").secure().httpOnly()
						.sameSite(Cookie.SameSite.LAX).expires(2030, Month.MAY, 1, 12, 0).build());
		assertEquals("b=2; Expires=Wed, 01 May 2030 12:00:00 GMT",
				Cookie.builder("b", "2").expires(2030, Month.MAY, 1, 12, 0).build());

		String secret = Cookie.builder("s", "top secret").encrypt(KEY).build();
		assertTrue(secret.startsWith("s=" + Cookie.SECRET_PREFIX), secret);

		Headers headers = new Headers();
		// The trailing "; " is included, and both cookies must still parse.
		headers.add("Cookie", "a=1; " + secret + "; ");
		Map<String, String> plain = Cookie.fromHeaders(headers, KEY);
		assertEquals("1", plain.get("a"));
		assertEquals("top secret", plain.get("s"));
		// A different key yields something other than the plain text rather than an exception.
		assertNotEquals("top secret", Cookie.fromHeaders(headers, "XWVUTSRQPONMLKJIHGFEDCBA").get("s"));
		// substring(2) drops "s=", so the raw encrypted value is expected back.
		assertEquals(secret.substring(2), Cookie.fromHeaders(headers, null).get("s"));
		// A key such as "too short" is rejected when encrypting.
		assertThrows(IllegalArgumentException.class, () -> Cookie.builder("s", "v").encrypt("too short").build());
	}
}
