/*
 * Checks xtActivity's bridges to Facebook, Firebase, Crashlytics and Helpshift under Robolectric,
 * reading what the game reports through Engine's record of calls, the SDKs' own state or log, and
 * the activities it starts. Most tests launch the game through start, which drops the sign-in
 * activity the game opens on launch, so later started-activity checks see only the test's own.
 */
package io.bravaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.helpshift.support.HSStorage;
import com.helpshift.support.SupportInternal;
import com.helpshift.support.activities.ParentActivity;

import engine.Engine;
import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SocialTest
{
	static xtActivity start()
	{
		xtActivity game = Game.start().get();
		shadowOf(game).clearNextStartedActivities(); // the Google sign-in's
		return game;
	}

	@Test
	public void facebookLoginCancelErrorLogout()
	{
		xtActivity game = start();
		game.FBAttemptLogin();
		// Login starts Facebook's own activity for a result; the same intent is fed back below
		// with each outcome.
		Intent login = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
		shadowOf(game).receiveResult(login, Activity.RESULT_CANCELED, null);
		// A cancelled login reports a single null argument.
		assertArrayEquals(new Object[] { null }, Engine.last("FBLoginCallbackOnLoginCancelled"));
		game.FBAttemptLogin();
		shadowOf(game).receiveResult(login, Activity.RESULT_OK, null);
		// An OK result with no data is reported as a login error carrying the SDK's message.
		assertEquals("Unexpected call to LoginManager.onActivityResult", Engine.last("FBLoginCallbackOnLoginError")[0]);
		game.FBDoLogout();
		// Logout is reported exactly once.
		assertEquals(1, Engine.calls("FBLoginCallbackOnLogout").size());
	}

	@Test
	public void facebookPhotoWithoutToken()
	{
		start().FBLoadPhoto("42");
		// With no access token the photo load fails and the requested id is reported back.
		assertArrayEquals(new Object[] { "42" }, Engine.last("FBLoginCallbackOnPhotoLoadFailed"));
	}

	@Test
	public void facebookAnalytics()
	{
		// Debug mode with app-event logging makes the SDK log each event it creates, and ShadowLog
		// collects those lines.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		ActivityController<xtActivity> game = Game.start();
		Bundle values = new Bundle();
		values.putString("item", "barn");
		// The name, the value 2.0 and the bundle's entries must end up in one logged event, with
		// valueToSum 2 in its JSON.
		game.get().FBLogEvent("Build", 2.0, values);
		game.get().FBLogPurchase(0.99f, "EUR", new Bundle());
		// Pausing lets the SDK log its deactivate message, which the second check looks for.
		game.pause();
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			log.append(item.msg).append('\n');
		// The pattern requires the Build event to be logged before the purchase event, each with
		// its value and parameters.
		assertTrue(log.toString(), log.toString().matches("(?s).*Created app event '\\{\"_eventName\":\"Build\".*\"_valueToSum\":2,\"item\":\"barn\"}'.*"
			+ "Created app event '\\{\"_eventName\":\"fb_mobile_purchase\".*\"_valueToSum\":0.99.*\"fb_currency\":\"EUR\"}'.*"));
		// this SDK tracks the activity itself: the explicit calls reach it and are left to that
		assertTrue(log.toString().matches("(?s).*activateApp events are being logged automatically.*deactivateApp events.*"));
	}

	@Test
	public void firebase()
	{
		xtActivity game = start();
		Bundle params = new Bundle();
		game.FirebaseLogEvent("level_up", params);
		List<Object[]> events = FirebaseAnalytics.getInstance(game).events;
		// The most recent Firebase event must be this name with this very bundle.
		assertArrayEquals(new Object[] { "level_up", params }, events.get(events.size() - 1));
		String token = game.FirebaseGetRemoteNotificationToken();
		assertNotNull(token);
		// The notification token stays the same between calls.
		assertEquals(token, game.FirebaseGetRemoteNotificationToken());
	}

	@Test
	public void crashlytics()
	{
		// Clearing the kits makes the check below see only what this launch handed to Fabric.
		Fabric.kits = null;
		start();
		// Crashlytics must be the first kit and its NDK kit the second.
		assertTrue(Fabric.kits[0] instanceof Crashlytics && Fabric.kits[1] instanceof CrashlyticsNdk);
		xtActivity.XTSetUserId("u7");
		xtActivity.XTSetUserName("Ann");
		xtActivity.XTSetUserId(null);
		xtActivity.XTSetUserName(null);
		assertEquals("u7", Crashlytics.userIdentifier);
		// The null id and name leave the earlier values in place, so the nulls never reach
		// Crashlytics.
		assertEquals("Ann", Crashlytics.userName);
	}

	@Test
	public void helpshiftConversationOnlyWhereInstalled() throws Exception
	{
		xtActivity game = start();
		xtApplication app = (xtApplication) game.getApplication();
		assertTrue(app.isHelpshiftAvailable());
		Field available = xtApplication.class.getDeclaredField("mHelpshiftAvailable");
		available.setAccessible(true);
		// mHelpshiftAvailable is private, so reflection switches it off; the conversation
		// requested meanwhile must start nothing.
		available.set(app, false);
		game.HSStartConversation("p0", 1, "not sent");
		available.set(app, true);
		game.HSStartConversation("p7", 12, "Help!");
		Intent[] shown = new Intent[1];
		// The conversation screen can start after the call returns, so the test waits for it.
		Game.until(() -> (shown[0] = shadowOf(game).getNextStartedActivity()) != null);
		assertEquals(ParentActivity.class.getName(), shown[0].getComponent().getClassName());
		assertEquals(1, shown[0].getIntExtra("support_mode", 0)); // conversation
		// Only one screen was started, so the request made while unavailable started none.
		assertNull(shadowOf(game).getNextStartedActivity());
		Field field = SupportInternal.class.getDeclaredField("storage");
		field.setAccessible(true);
		// Helpshift's static storage holds the prefill text and the player metadata passed in.
		HSStorage storage = (HSStorage) field.get(null);
		assertEquals("Help!", storage.getConversationPrefillText());
		assertEquals("p7", storage.getCustomMetaData().getString("playerId"));
		assertEquals(12, storage.getCustomMetaData().getInt("playerLevel"));
	}
}
