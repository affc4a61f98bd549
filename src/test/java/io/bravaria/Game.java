package io.bravaria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import engine.Engine;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// Launches the game as Android does and reaches the Java side as the engine does.
final class Game
{
	/**
	 * Each start clears recorded engine calls and runs queued main-thread work before returning.
	 */
	static ActivityController<xtActivity> start()
	{
		Engine.clear();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName("io.bravaria.tradetown", xtActivity.class.getName());
		ActivityController<xtActivity> game = Robolectric.buildActivity(xtActivity.class, launcher).setup();
		idle();
		return game;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the main looper until done, for up to 5 seconds of work on other threads.
	static void until(Callable<Boolean> done) throws Exception
	{
		for (int waited = 0; !done.call() && waited < 5000; waited += 10, Thread.sleep(10)) // Robolectric's clock stands still
			idle();
	}

	/**
	 * Matches by name and argument count only, so the first such method wins. It must be static;
	 * private is fine.
	 */
	static Object call(Class<?> c, String method, Object... args) throws Exception
	{
		for (Method m : c.getDeclaredMethods())
		{
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}
}
