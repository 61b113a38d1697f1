package com.leanplum;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Leanplum analytics SDK: it logs what it is given and sends nothing.
 */
public class Leanplum
{
	public static final String PURCHASE_EVENT_NAME = "Purchase";
	static final String TAG = "Leanplum";

	private static boolean started = false;

	public static void setApplicationContext(Context context)
	{
		Log.i(TAG, "application context: " + context);
	}

	public static void start(Context context)
	{
		started = true;
		Log.i(TAG, "started for " + context);
	}

	public static boolean hasStarted()
	{
		return started;
	}

	public static void track(String event, Map<String, ?> params)
	{
		Log.i(TAG, "track " + event + " " + params);
	}
}
