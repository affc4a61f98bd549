// Stand-in for the Firebase instance id (firebase-iid 19 is served, but its push token comes only from the Play
// services app, which is not here). Like the real one: the first getToken() starts a background fetch and returns
// null; the token, generated at random, is there a little later.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private volatile String token;
	private boolean fetching;

	public static FirebaseInstanceId getInstance()
	{
		return instance;
	}

	public synchronized String getToken()
	{
		if (token == null && !fetching)
		{
			fetching = true;
			new Thread(new Runnable()
			{
				@Override public void run()
				{
					try { Thread.sleep(300); } catch (InterruptedException ignored) {}
					token = UUID.randomUUID() + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
				}
			}).start();
		}
		return token;
	}
}
