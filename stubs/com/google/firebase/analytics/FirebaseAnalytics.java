// Stand-in for Firebase Analytics (firebase-analytics 17 is served, but it needs the Play services app, which is
// not here, and brings the real firebase-iid with it): keeps the events it is given, in order.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics
{
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	// name and parameters of each logged event
	public final List<Object[]> events = new ArrayList<>();

	public static FirebaseAnalytics getInstance(Context context)
	{
		return instance;
	}

	public void logEvent(String name, Bundle params)
	{
		events.add(new Object[] { name, params });
	}
}
