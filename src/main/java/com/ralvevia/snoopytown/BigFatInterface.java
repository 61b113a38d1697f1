/*
 * Connects the Leanplum SDK to the app: onCreate gives it the application, init builds the
 * activity helper and starts the SDK with the main activity, and the lifecycle methods pass each
 * event on to that helper. Resources are wrapped for the SDK, and trackPurchase reports a store
 * sale as a purchase event.
 */
package com.ralvevia.snoopytown;

import android.content.res.Resources;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumActivityHelper;
import com.leanplum.LeanplumResources;
import com.ralvevia.snoopytown.inapputils.Purchase;
import com.ralvevia.snoopytown.inapputils.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Facade over the analytics SDK, Leanplum: hands it the application and the game screen's
 * lifecycle, and tracks purchases once it has started.
 */
public class BigFatInterface
{
	/**
	 * Null until init runs, so each lifecycle method below does nothing if it is called before
	 * init.
	 */
	private static LeanplumActivityHelper activityHelper = null;

	public static void onCreate()
	{
		// Runs before GameApplication sets APP_CONTEXT, so the application is APP_INSTANCE.
		Leanplum.setApplicationContext(GameApplication.APP_INSTANCE);
	}

	public static void init()
	{
		activityHelper = new LeanplumActivityHelper(MainActivity.ACTIVITY_CONTEXT);
		Leanplum.start(MainActivity.ACTIVITY_CONTEXT);
	}

	public static void onStart()
	{
		if (activityHelper != null)
			activityHelper.onStart();
	}

	public static void onResume()
	{
		if (activityHelper != null)
			activityHelper.onResume();
	}

	public static void onPause()
	{
		if (activityHelper != null)
			activityHelper.onPause();
	}

	public static void onStop()
	{
		if (activityHelper != null)
			activityHelper.onStop();
	}

	public static void setContentView(int layoutResId)
	{
		if (activityHelper != null)
			activityHelper.setContentView(layoutResId);
	}

	public static Resources getResources(Resources resources)
	{
		// The wrapper returned here is used in place of the resources passed in.
		return new LeanplumResources(resources);
	}

	public static boolean willTrackPurchases()
	{
		return Leanplum.hasStarted();
	}

	public static void trackPurchase(Purchase purchase, SkuDetails details)
	{
		// Event parameters are the sku, plus the price string and currency code as the store
		// listed them.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("item", purchase.getSku());
		params.put("price", details.getPrice());
		params.put("currency", details.getPriceCurrencyCode());
		Leanplum.track(Leanplum.PURCHASE_EVENT_NAME, params);
	}
}
