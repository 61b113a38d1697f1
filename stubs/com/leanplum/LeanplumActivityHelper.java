package com.leanplum;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Leanplum analytics SDK's activity helper: it logs each lifecycle step it is
 * given and sends nothing.
 */
public class LeanplumActivityHelper
{
	private final Activity activity;

	public LeanplumActivityHelper(Activity activity)
	{
		this.activity = activity;
	}

	private void log(String step)
	{
		Log.i(Leanplum.TAG, step + " " + activity);
	}

	public void onStart()
	{
		log("onStart");
	}

	public void onResume()
	{
		log("onResume");
	}

	public void onPause()
	{
		log("onPause");
	}

	public void onStop()
	{
		log("onStop");
	}

	public void setContentView(int layoutResID)
	{
		log("setContentView " + layoutResID);
	}
}
