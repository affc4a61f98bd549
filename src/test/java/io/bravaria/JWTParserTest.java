/*
 * Checks that xtJWTParser.tryParse splits a three-part token into a JSON header, a JSON payload
 * and raw signature bytes, and returns null for malformed tokens.
 */
package io.bravaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JWTParserTest
{
	/**
	 * Unpadded URL-safe base64, the form each part of a token takes.
	 */
	static String part(String text)
	{
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes());
	}

	@Test
	public void parsesATokenAndRejectsMalformedOnes()
	{
		String head = part("{\"alg\":\"RS256\"}"), body = part("{\"sub\":\"a>>?\"}"), signed = head + "." + body;
		xtJWTParser.Result jwt = xtJWTParser.tryParse(signed + ".c2lnbg");
		assertEquals("RS256", jwt.header.optString("alg"));
		assertEquals("a>>?", jwt.payload.optString("sub"));
		assertEquals("sign", new String(jwt.signature));
		// Each of these must give null: no token, one, two or four parts, a character outside
		// URL-safe base64, a one-character signature, two malformed headers (one a JSON array) and
		// a non-JSON payload.
		for (String bad : new String[] { null, head, signed, signed + ".c2ln.c2ln", signed + ".c2l!", signed + ".c",
			"_w." + body + ".c2ln", part("[]") + "." + body + ".c2ln", head + "." + part("sub") + ".c2ln" })
			assertNull(bad, xtJWTParser.tryParse(bad));
	}
}
