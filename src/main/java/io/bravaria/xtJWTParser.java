/*
 * Splits a compact JWT of exactly three period-separated parts, decodes each from web-safe Base64
 * and parses the header and payload as strict UTF-8 JSON, keeping the signature as raw bytes. Each
 * failed step returns null instead of throwing the exception it caught.
 */
package io.bravaria;

import io.bravaria.util.Base64;
import io.bravaria.util.Base64DecoderException;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class xtJWTParser
{
	/**
	 * Fields are filled only by tryParse and read directly within the package.
	 */
	public static final class Result
	{
		JSONObject header;
		JSONObject payload;
		byte[] signature;
	}

	public static Result tryParse(String jwtString)
	{
		if (jwtString == null) return null;
		
		// Locate the two periods, fail if there are more.
		
		int period0Offset = jwtString.indexOf('.');
		// For example, "h.p.s" gives offsets 1 and 3 and the parts "h", "p" and "s", while "h.p"
		// and "h.p.s.x" return null.
		if (period0Offset == -1) return null;

		int period1Offset = jwtString.indexOf('.',period0Offset + 1);
		if (period1Offset == -1) return null;
		
		int period2Offset = jwtString.indexOf('.',period1Offset + 1);
		if (period2Offset != -1) return null;
		
		// Split into base 64 parts.
		
		String headerStringBase64;
		String payloadStringBase64;
		String signatureStringBase64;

		try
		{
			// The offsets come from indexOf on the same string, so these substrings stay in range.
			headerStringBase64 = jwtString.substring(0, period0Offset);
			payloadStringBase64 = jwtString.substring(period0Offset + 1, period1Offset);
			signatureStringBase64 = jwtString.substring(period1Offset + 1);
		}
		catch (IndexOutOfBoundsException e)
		{
			return null;
		}
		
		// Decode base 64.
		
		byte[] headerBytes;
		byte[] payloadBytes;
		byte[] signatureBytes;
		
		try
		{
			headerBytes = Base64.decodeWebSafe(headerStringBase64.getBytes(StandardCharsets.UTF_8));
			payloadBytes = Base64.decodeWebSafe(payloadStringBase64.getBytes(StandardCharsets.UTF_8));
			signatureBytes = Base64.decodeWebSafe(signatureStringBase64.getBytes(StandardCharsets.UTF_8));
		}
		catch (Base64DecoderException e)
		{
			return null;
		}
		
		// Decode to UTF-8 strings.
		
		String headerString;
		String payloadString;
		
		try
		{
			// REPORT makes malformed bytes throw CharacterCodingException instead of being
			// replaced, so bad text fails the parse.
			headerString = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(headerBytes))
				.toString();
			payloadString = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(payloadBytes))
				.toString();
		}
		catch (CharacterCodingException e)
		{
			return null;
		}
		
		// Now, convert to JSON objects, and we're done.
		
		JSONObject headerJSON;
		JSONObject payloadJSON;
		
		try
		{
			// JSONObject accepts only an object, so an array or a bare value in either part fails.
			headerJSON = new JSONObject(headerString);
			payloadJSON = new JSONObject(payloadString);
		}
		catch (JSONException e)
		{
			return null;
		}
		
		Result jwtResult = new Result();
		jwtResult.header = headerJSON;
		jwtResult.payload = payloadJSON;
		jwtResult.signature = signatureBytes;
		
		return jwtResult;
	}
}
