/*
 * Robolectric tests for the Java helpers the native engine calls: notification scheduling through
 * alarms and a service, the text input popup, system information and dialogs, and the fallback for
 * the cache folder. Helpers are called by reflection through Game.call as the engine would call
 * them, and calls back into the engine are read by name from engine.Engine with calls and last.
 */
package io.bravaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import engine.Engine;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngineHelpersTest
{
	/**
	 * Robolectric records started services without running them; this runs the next one with an
	 * explicit component through one start command and waits until it stops itself.
	 */
	static void runService(xtActivity game) throws Exception
	{
		Intent started;
		do started = shadowOf(game.getApplication()).getNextStartedService();
		while (started.getComponent() == null); // Facebook's SDK also starts Play services' ad id service, at its own time
		// Flags 0 and start id 1.
		xtNotificationService service = Robolectric.buildService(xtNotificationService.class, started).create().startCommand(0, 1).get();
		// Polls while idling the main looper, for up to 5 seconds.
		Game.until(() -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void schedulesPostsAndCancelsNotifications() throws Exception
	{
		xtActivity game = Game.start().get();
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		AlarmManager am = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		// Two notifications with ids 7 and 8, the first one due earlier.
		xtNotificationService.scheduleNotification(game, 60, "Your crops are ready", "harvest", 7);
		xtNotificationService.scheduleNotification(game, 90, "Ships are in", "port", 8);
		// Each pending schedule is stored in the "schedules" preferences under its id.
		assertTrue(game.getSharedPreferences("schedules", 0).getString("7", "").contains("Your crops are ready"));
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());

		// The earliest alarm is the one for id 7, which is why notification 7 is expected after
		// the service runs.
		shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
		runService(game);
		Notification posted = shadowOf(nm).getNotification(7);
		assertEquals("Trade Town", shadowOf(posted).getContentTitle());
		assertEquals("Your crops are ready", shadowOf(posted).getContentText());
		// Posting a notification removes its stored schedule.
		assertFalse(game.getSharedPreferences("schedules", 0).contains("7"));

		// Cancelling also goes through the service, so the service has to be run again.
		xtNotificationService.cancelAll(game);
		runService(game);
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
		assertEquals(0, nm.getActiveNotifications().length);
		assertTrue(game.getSharedPreferences("schedules", 0).getAll().isEmpty());
	}

	/**
	 * Arguments are the title, hint, initial text and a maximum length of 10.
	 */
	static ActivityController<xtTextInputActivity> showTextInput(xtActivity game, boolean autoCorrect) throws Exception
	{
		Game.call(xtSystem.class, "showTextInput", "Town name", "Name your town", "Brav", 10, autoCorrect);
		// Builds the popup from the intent the game started and brings it to the resumed state.
		return Robolectric.buildActivity(xtTextInputActivity.class, shadowOf(game).getNextStartedActivity()).setup();
	}

	@Test
	public void textInputPopupReportsTextAndHowItEnded() throws Exception
	{
		xtActivity game = Game.start().get();
		Game.call(xtSystem.class, "init", game);
		ActivityController<xtTextInputActivity> popup = showTextInput(game, true);
		EditText edit = popup.get().findViewById(io.bravaria.tradetown.R.id.TextInputEdit);
		assertEquals("Town name", popup.get().getTitle());
		assertEquals("Name your town", edit.getHint());
		// With autocorrect on, the field capitalises sentences and autocorrects.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, edit.getInputType());
		// The engine hears that the field has focus as soon as the popup shows.
		assertArrayEquals(new Object[] { true }, Engine.last("xtTextInputUpdateIsFocused"));
		edit.append("aria Bay");
		// "Brav" plus "aria Bay" is 12 characters, and the limit of 10 keeps "Bravaria B".
		assertEquals("Bravaria B", edit.getText().toString());
		// Each edit is pushed to the engine.
		assertArrayEquals(new Object[] { "Bravaria B" }, Engine.last("xtTextInputUpdateText"));
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		popup.pause().stop().destroy();
		// Done ends the input with code 1, reported only once even after the popup is destroyed.
		assertEquals(Arrays.asList(new Object[] { 1 }), Arrays.asList(Engine.calls("xtTextInputOver").get(0)));
		assertEquals(1, Engine.calls("xtTextInputOver").size());
		assertArrayEquals(new Object[] { false }, Engine.last("xtTextInputUpdateIsFocused"));

		Engine.clear();
		popup = showTextInput(game, false);
		// With autocorrect off, the field uses the visible-password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
			((EditText) popup.get().findViewById(io.bravaria.tradetown.R.id.TextInputEdit)).getInputType());
		// Lifting a touch on the background pad closes the popup with code 0.
		popup.get().findViewById(io.bravaria.tradetown.R.id.BackgroundInputPad).dispatchTouchEvent(
			MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(popup.get().isFinishing());
		popup.pause().stop().destroy();
		assertEquals(1, Engine.calls("xtTextInputOver").size());
		assertArrayEquals(new Object[] { 0 }, Engine.last("xtTextInputOver"));

		Engine.clear();
		// Closing the popup in any other way reports code 2.
		showTextInput(game, false).pause().stop().destroy();
		assertArrayEquals(new Object[] { 2 }, Engine.last("xtTextInputOver"));
	}

	@Test
	public void systemHelpersAnswerTheEngine() throws Exception
	{
		xtActivity game = Game.start().get();
		// xtNone only has to init and deinit without throwing.
		Game.call(xtNone.class, "init", game);
		Game.call(xtNone.class, "deinit");
		Game.call(xtSystem.class, "init", game);
		String info = (String) Game.call(xtSystem.class, "getDeviceInfo");
		// Device info is a list of "key:value" lines; 35 is the Android level the test runs on.
		assertTrue(info, info.contains("OS_API_Level:35\n") && info.contains("SUPPORTED_ABIS[0]:"));
		assertEquals(game.getResources().getDisplayMetrics().density, (float) Game.call(xtSystem.class, "getDisplayDensityInfo"), 0f);
		// An unknown input device id gives an empty name.
		assertEquals("", Game.call(xtSystem.class, "getInputDeviceNameByDeviceId", 12345));
		assertEquals(true, Game.call(xtSystem.class, "getNetworkAvailability"));

		Game.call(xtSystem.class, "launchBrowser", "https://example.com/news");
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/news", browser.getDataString());

		Game.call(xtSystem.class, "displayToast", "Saved");
		// The toast and dialogs are shown through the main looper, so idling is needed before
		// checking them.
		Game.idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		Game.call(xtSystem.class, "displayDialog", "Server down");
		Game.idle();
		assertEquals("Server down", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The assert dialog is raised from another thread, which must stay blocked until the
		// dialog's button is pressed; the thread also names itself through xtSetThreadName.
		Thread engineThread = new Thread(() -> {
			try { Game.call(xtSystem.class, "xtSetThreadName", "engine"); Game.call(xtSystem.class, "displayAssertDialog", "x > 0", "bad x", "town.cpp", 42); }
			catch (Exception e) { throw new RuntimeException(e); }
		});
		engineThread.start();
		Game.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Assert failed!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog assertDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is built as "file(line): 'condition'" followed by the text on a new line.
		assertEquals("town.cpp(42): 'x > 0'\nbad x", shadowOf(assertDialog).getMessage());
		assertTrue(engineThread.isAlive());
		assertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
		// Pressing the button releases the thread; the join waits up to 5 seconds for it to end.
		engineThread.join(5000);
		assertFalse(engineThread.isAlive());
		assertEquals("engine", engineThread.getName());
		assertEquals(game.getCacheDir().getAbsolutePath(), Game.call(xtSystem.class, "getCacheDirectory"));
	}

	@Test
	public void cacheDirectoryFallsBackToAWritableFolder() throws Exception
	{
		xtActivity game = Game.start().get();
		Game.call(xtSystem.class, "init", game);
		// a folder that is a file can't be written to, even by root
		File cache = game.getCacheDir(), files = game.getFilesDir();
		cache.delete();
		cache.createNewFile();
		// With the cache folder unusable, the files folder is used instead.
		assertEquals(files.getAbsolutePath(), Game.call(xtSystem.class, "resolveCacheDir"));
		files.delete();
		files.createNewFile();
		// With both unusable, a third folder is returned that is neither of them.
		String external = (String) Game.call(xtSystem.class, "resolveCacheDir");
		assertNotNull(external);
		assertFalse(external.equals(files.getAbsolutePath()) || external.equals(cache.getAbsolutePath()));
	}
}
