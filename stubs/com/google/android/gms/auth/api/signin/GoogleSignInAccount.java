// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.auth.api.signin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;

public final class GoogleSignInAccount
{
	private static KeyPair sTokenKeys;

	private final String mId;
	private final String mIdToken;

	// The ID token, a JWT signed with this stand-in's own key, is only there when a backend client id asked for it.
	public GoogleSignInAccount(String id, String serverClientId)
	{
		mId = id;
		mIdToken = serverClientId == null ? null : idToken(id, serverClientId);
	}

	public String getId()
	{
		return mId;
	}

	public String getIdToken()
	{
		return mIdToken;
	}

	private static String idToken(String subject, String audience)
	{
		String signed = base64Url("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "."
			+ base64Url("{\"sub\":" + JSONObject.quote(subject) + ",\"aud\":" + JSONObject.quote(audience) + "}");
		try
		{
			if (sTokenKeys == null)
				sTokenKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(sTokenKeys.getPrivate());
			signature.update(signed.getBytes(StandardCharsets.UTF_8));
			return signed + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String base64Url(String json)
	{
		return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}
}
