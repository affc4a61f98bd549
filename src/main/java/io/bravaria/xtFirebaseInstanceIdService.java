package io.bravaria;

import com.google.firebase.iid.FirebaseInstanceId;

public class xtFirebaseInstanceIdService
{
	// the push token, or null; when asked to wait, polls for it up to 5 seconds
	static String tryGetFirebaseTokenInAReasonableTime(boolean wait)
	{
		String token = FirebaseInstanceId.getInstance().getToken();
		for (int i = 0; token == null && wait && i < 50; i++)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the wait early, and the token may still be null.
				break;
			}
			token = FirebaseInstanceId.getInstance().getToken();
		}
		return token;
	}
}
