/*
 * Robolectric tests that drive the app through its screens and interfaces. They cover the launch
 * through the splash and age gate, preferences, scheduled notifications, outside intents, the
 * intro video, image resizing, the save-error report, native callbacks and the analytics resources
 * wrapper. Work posted to the main looper runs only when a test idles it, so idle follows each
 * click or dialog step. Native calls are checked through TestSupport.CALLS, whose entries are
 * named after native methods; tests clear it before the step they check.
 */
package com.ralvevia.snoopytown;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.VideoView;

import com.leanplum.LeanplumResources;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(GameTestRunner.class)
public class AppTest
{
	Application app = RuntimeEnvironment.getApplication();

	static void idle()
	{
		// Runs every task now due on the main looper, so posted work such as dialog setup has
		// happened before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String describe(View view, String indent)
	{
		// Gives one line per view: its class name, marked hidden unless VISIBLE, with two more
		// spaces of indent per level, followed by its children in order.
		String text = indent + view.getClass().getSimpleName() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)") + "\n";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text += describe(((ViewGroup) view).getChildAt(i), indent + "  ");
		return text;
	}

	/** Lets a browser and a mail app answer, as on a device. */
	void installApps()
	{
		// One fake component answers both https viewing and mailto sending, so those intents have
		// an activity to resolve to.
		ComponentName browser = new ComponentName("org.example.browser", "Browser");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("https");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, view);
		IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
		mail.addCategory(Intent.CATEGORY_DEFAULT);
		mail.addDataScheme("mailto");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, mail);
	}

	/** The README's start: from the launcher through the splash to the game screen. */
	@Test
	public void startsFromTheLauncher() throws Exception
	{
		// The field is private and static, so it is set through reflection. With it false, the
		// first launch is expected to finish at once and start the splash.
		Field splashShown = MainActivity.class.getDeclaredField("sShowSplash");
		splashShown.setAccessible(true);
		splashShown.set(null, false);
		// The stored age is removed so that the assertion below shows the splash storing it.
		Preferences.removeFromPreferences(Preferences.PREF_AGEGATE);
		// The billing helper must already exist before any activity is built.
		assertNotNull(IABInterface.mHelper);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity first = Robolectric.buildActivity(MainActivity.class, launch).create().get();
		assertTrue(first.isFinishing());
		Intent splashIntent = shadowOf(first).getNextStartedActivity();
		long created = SystemClock.uptimeMillis();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup().get();
		// The splash schedules its next step 3000 ms after creation: the next main-looper task is
		// due at created + 3000, and nothing starts until idleFor covers those three seconds.
		assertEquals(created + 3000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After the wait, the splash has stored the age "100" and finished.
		assertEquals("100", Preferences.getFromPreferences(Preferences.PREF_AGEGATE));
		assertTrue(splash.isFinishing());

		MainActivity game = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		assertFalse(game.isFinishing());
		// The game activity publishes itself as ACTIVITY_CONTEXT and runs full screen, as the
		// system UI flag check shows.
		assertSame(game, MainActivity.ACTIVITY_CONTEXT);
		assertNotEquals(0, game.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
		// Prints the view tree for reading in the test output; nothing is asserted on it.
		System.out.println("Running " + game.getLocalClassName() + ":\n" + describe(game.getWindow().getDecorView(), "  "));
	}

	@Test
	public void ageGateStoresTheAgeAndComesBackFromTheTerms()
	{
		installApps();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		splash.showCoppaDialog();
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		NumberPicker picker = dialog.findViewById(R.id.agegate_picker);
		// With the current year Y, the picker spans Y-100 to Y.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals(year - 100, picker.getMinValue());
		assertEquals(year, picker.getMaxValue());

		// The negative button opens the terms page for a result; once that result comes back, the
		// age dialog is shown again.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		Intent terms = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(app.getString(R.string.terms_of_use_url), terms.getDataString());
		shadowOf(splash).receiveResult(terms, 0, null);
		idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		((NumberPicker) dialog.findViewById(R.id.agegate_picker)).setValue(year - 10);
		// Picking Y-10 stores the age as Y minus the picked year, "10". That age turns on the
		// COPPA flag and moves on to the game activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("10", Preferences.getFromPreferences(Preferences.PREF_AGEGATE));
		assertTrue(Preferences.isCoppaEnabled());
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void preferencesOverwriteOnlyWhenAsked()
	{
		// With overwrite false an existing value is kept, so the second save does nothing; only
		// the save with true replaces it.
		Preferences.saveInPreferences("key", "first", false);
		Preferences.saveInPreferences("key", "second", false);
		assertEquals("first", Preferences.getFromPreferences("key"));
		Preferences.saveInPreferences("key", "second", true);
		assertEquals("second", Preferences.getFromPreferences("key"));
		Preferences.removeFromPreferences("key");
		assertFalse(Preferences.inPreferences("key"));
	}

	@Test
	public void notificationsAreScheduledPostedAndFlushed()
	{
		NotificationInterface.init(app);
		long now = System.currentTimeMillis();
		// Delays are in seconds: 60 and 120 become alarms at now + 60000 and now + 120000 ms. Each
		// is checked to within 1000 ms, since now is read just before.
		NotificationInterface.notification(7, 60, "Title", "Text");
		NotificationInterface.notification(8, 120, "", "Body");
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		assertEquals(now + 60000, scheduled.get(0).getTriggerAtMs(), 1000);
		assertEquals(now + 120000, scheduled.get(1).getTriggerAtMs(), 1000);

		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
			new NotificationReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		new NotificationReceiver().onReceive(app, new Intent().putExtra("id", 9).putExtra("title", "").putExtra("text", ""));
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Notification posted = shadowOf(manager).getNotification(7);
		assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", posted.extras.getString(Notification.EXTRA_TEXT));
		// An empty title falls back to the app name, and id 9, with empty title and text, posts
		// nothing.
		assertEquals(app.getString(R.string.app_name), shadowOf(manager).getNotification(8).extras.getString(Notification.EXTRA_TITLE));
		assertNull(shadowOf(manager).getNotification(9));
		// Tapping a posted notification opens the game activity.
		assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntents()[0].getComponent().getClassName());

		// Flushing cancels every scheduled alarm.
		NotificationInterface.flushAllPendingNotifications();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void appFactsAndOutsideScreens()
	{
		assertEquals("1.1", GameApplication.getAppVersion());
		assertEquals(2f, GameApplication.getBuildVersion(), 0);
		assertEquals("com.ralvevia.snoopytown", GameApplication.getBundleId());
		assertEquals("Android_GooglePlay", GameApplication.getTargetPlatform());
		assertEquals(TimeZone.getDefault().getID(), GameApplication.getTimeZone());

		installApps();
		MainActivity game = TestSupport.game();
		// Each call starts an activity from the game activity, and getNextStartedActivity takes
		// them in order, so each assertion reads the intent from the call just before it.
		GameApplication.openUrl("https://studio.example/news");
		assertEquals("https://studio.example/news", shadowOf(game).getNextStartedActivity().getDataString());
		GameApplication.openPlayStore();
		assertEquals("market://details?id=com.ralvevia.snoopytown", shadowOf(game).getNextStartedActivity().getDataString());
		GameApplication.composeMail("player@studio.example", "Subject", "Body");
		Intent mail = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertArrayEquals(new String[] {"player@studio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Misc.openWebPage("https://studio.example/help");
		assertEquals("https://studio.example/help", shadowOf(game).getNextStartedActivity().getDataString());
		GameApplication.closeApp();
		assertTrue(game.isFinishing());
	}

	@Test
	public void introVideoEndsOnSkipOrPause()
	{
		TestSupport.game();
		// A second game activity is built. Its content holds the video at index 1 and the skip
		// button at index 2, and the button stays hidden until a video plays.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity game = controller.get();
		ViewGroup content = game.findViewById(android.R.id.content);
		VideoView video = (VideoView) content.getChildAt(1);
		ImageButton skip = (ImageButton) content.getChildAt(2);
		assertEquals(View.INVISIBLE, skip.getVisibility());
		// Cleared so that only calls from this point on are counted.
		TestSupport.CALLS.clear();

		GameApplication.playVideo("intro");
		idle();
		assertEquals(View.VISIBLE, skip.getVisibility());
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.intro));
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// Two clicks on skip report the video's end only once: CALLS holds a single
		// nativeOnVideoFinished entry.
		skip.performClick();
		skip.performClick();
		assertEquals(View.GONE, video.getVisibility());
		assertEquals(View.GONE, skip.getVisibility());
		assertEquals(List.of("nativeOnVideoFinished[]"), TestSupport.CALLS);

		GameApplication.playVideo("intro");
		idle();
		// Pausing the activity during playback also ends the video: the skip button goes away and
		// a second call is recorded.
		controller.pause();
		assertEquals(View.GONE, skip.getVisibility());
		assertEquals(2, TestSupport.CALLS.size());
	}

	@Test
	public void resizesAnImageOnStorage() throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "big.png")))
		{
			Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A 10 by 8 bitmap scaled by 0.5 should give 5 by 4.
		ResourcesUtils.resizeImageOnDeviceStorage("big.png", "small.png", 0.5f);
		Bitmap small = BitmapFactory.decodeFile(new File(app.getExternalFilesDir(null), "small.png").getPath());
		assertEquals(5, small.getWidth());
		assertEquals(4, small.getHeight());
	}

	/** The test JVM finds the form's host on this machine and trusts its certificate (see pom.xml). */
	@Test
	public void reportsASaveError() throws Exception
	{
		// The server's key and certificate come from a PKCS12 store under the test resources.
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new java.io.FileInputStream("src/test/resources/form.p12"), "changeit".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(store, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		String[] received = new String[2];
		// A local HTTPS server on the standard port records the request path and the URL-decoded
		// body.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			received[0] = exchange.getRequestURI().getPath();
			received[1] = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes()), "UTF-8");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			// The assertions rely on the report having reached the server before this call
			// returns. The server is stopped in finally, so the port is freed even if the report
			// throws.
			Misc.reportSaveError("pog 42");
		}
		finally
		{
			server.stop(0);
		}
		assertEquals("/a/studio.example/forms/d/YOUR_FORM_ID/formResponse", received[0]);
		// The message travels as a single form field, URL-decoded by the handler above.
		assertEquals("entry_377102410=pog 42", received[1]);
	}

	@Test
	public void gameHearsOfMemoryAndClassLoaderAndGetsQueuedCallbacksOnResume() throws Exception
	{
		TestSupport.game();
		TestSupport.CALLS.clear();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Building the activity hands the app's class loader to native code.
		assertTrue(TestSupport.CALLS.contains("sendAppClassLoaderToC[" + app.getClassLoader() + "]"));
		// A trim-memory call on the application is passed on as a memory warning.
		app.onTrimMemory(80);
		assertTrue(TestSupport.CALLS.contains("onMemoryWarning[]"));

		controller.pause().stop();
		boolean[] ran = new boolean[1];
		// Queued while the activity is stopped, the callback does not run until the activity is
		// restarted and resumed; await then waits for it.
		controller.get().runOnGLThread(() -> ran[0] = true);
		assertFalse(ran[0]);
		controller.restart().resume();
		TestSupport.await(() -> ran[0]);
	}

	/** Resources pass through the analytics wrapper. */
	@Test
	public void resourcesAreWrappedForAnalytics()
	{
		// Both the application's and the activity's resources are wrapped, and string lookups
		// still work through the wrapper.
		assertTrue(app.getResources() instanceof LeanplumResources);
		MainActivity game = TestSupport.game();
		assertTrue(game.getResources() instanceof LeanplumResources);
		assertEquals("Town Game", game.getResources().getString(R.string.app_name));
		// This is true only once Leanplum has started, which by this point it has.
		assertTrue(BigFatInterface.willTrackPurchases());
	}
}
