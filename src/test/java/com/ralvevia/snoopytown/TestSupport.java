/*
 * Shadows replace the native methods of MainActivity, Device, IABInterface and FacebookInterface
 * so the game runs without its native library; each records its name and arguments into CALLS.
 * Tests read CALLS to see which callbacks ran and in what order. game() brings the main screen up
 * through its lifecycle, and await() keeps the main looper and background work running while a
 * test waits for a callback.
 */
package com.ralvevia.snoopytown;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** The game's native library stands in as these shadows: each native call is recorded in CALLS. */
public class TestSupport
{
	/**
	 * Synchronized because native callbacks are recorded from background threads while tests read
	 * on their own thread.
	 */
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * deepToString prints array arguments by element: a String[] of a and b, passed as one
	 * argument, gives "name[[a, b]]"; no arguments give "name[]".
	 */
	static void record(String name, Object... args)
	{
		CALLS.add(name + Arrays.deepToString(args));
	}

	/** Starts the game screen as Android does, past the splash that the first start pushes. */
	public static MainActivity game()
	{
		// If the first create finishes the activity, a second activity is built, and that one is
		// returned.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		if (controller.get().isFinishing())
			controller = Robolectric.buildActivity(MainActivity.class).create();
		return controller.start().postCreate(null).resume().visible().get();
	}

	/** Lets the main looper and background work run until the condition holds. */
	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		// At most 1000 rounds of 10 ms, about 10 seconds; each round runs the tasks posted to the
		// main looper.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails the test if the condition never held within the rounds.
		assertTrue(condition.getAsBoolean());
	}

	/** Makes System.loadLibrary("main") a no-op. */
	@Implements(GameApplication.class)
	public static class App extends ShadowApplication {}

	@Implements(MainActivity.class)
	public static class Main extends ShadowActivity
	{
		@Implementation
		protected int nativeOnVideoFinished()
		{
			record("nativeOnVideoFinished");
			return 0;
		}
	}

	@Implements(Device.class)
	public static class DeviceNatives
	{
		@Implementation
		protected static void onMemoryWarning()
		{
			record("onMemoryWarning");
		}

		@Implementation
		protected static void sendAppClassLoaderToC(ClassLoader classLoader)
		{
			record("sendAppClassLoaderToC", classLoader);
		}
	}

	@Implements(IABInterface.class)
	public static class IABNatives
	{
		@Implementation
		protected static void nativeConsumeEmptyCallback()
		{
			record("nativeConsumeEmptyCallback");
		}

		@Implementation
		protected static void nativeConsumeSingleCallback(String productId)
		{
			record("nativeConsumeSingleCallback", productId);
		}

		@Implementation
		protected static void nativeConsumeMultipleCallback(String[] productIds)
		{
			// The Object cast keeps the array as one argument instead of spreading it into the
			// varargs, so it prints nested.
			record("nativeConsumeMultipleCallback", (Object) productIds);
		}

		@Implementation
		protected static void nativeGetProductDetailsCallback(String[] productInfos)
		{
			record("nativeGetProductDetailsCallback", (Object) productInfos);
		}

		@Implementation
		protected static void nativeConsumePurchaseSuccessCallback(String productId)
		{
			record("nativeConsumePurchaseSuccessCallback", productId);
		}

		@Implementation
		protected static void nativeConsumePurchaseFailedCallback()
		{
			record("nativeConsumePurchaseFailedCallback");
		}
	}

	@Implements(FacebookInterface.class)
	public static class FacebookNatives
	{
		@Implementation
		protected static void nativeFacebookLoginDidFinish(int result)
		{
			record("nativeFacebookLoginDidFinish", result);
		}

		@Implementation
		protected static void nativeFacebookProfilePictureDidFinishDownloading(String userId, boolean result)
		{
			record("nativeFacebookProfilePictureDidFinishDownloading", userId, result);
		}

		@Implementation
		protected static void nativeFacebookInviteFriendsDidFinish(int result)
		{
			record("nativeFacebookInviteFriendsDidFinish", result);
		}

		@Implementation
		protected static void nativeFacebookFriendListDidFinishDownloading(boolean success)
		{
			record("nativeFacebookFriendListDidFinishDownloading", success);
		}

		@Implementation
		protected static void nativeFacebookLikeCheckDidFinish(int result)
		{
			record("nativeFacebookLikeCheckDidFinish", result);
		}

		@Implementation
		protected static void nativeFacebookShareDidFinish(int result)
		{
			record("nativeFacebookShareDidFinish", result);
		}

		@Implementation
		protected static void nativeFacebookProfileDidBecomeAvailable()
		{
			record("nativeFacebookProfileDidBecomeAvailable");
		}
	}
}
