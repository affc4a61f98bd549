// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics is not served): the members that xtActivity
// looks up by reflection; keeps the user id and name it is given.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
	public static String userIdentifier;
	public static String userName;

	public static void setUserIdentifier(String identifier)
	{
		userIdentifier = identifier;
	}

	public static void setUserName(String name)
	{
		userName = name;
	}
}
