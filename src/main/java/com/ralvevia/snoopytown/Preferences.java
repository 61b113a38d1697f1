package com.ralvevia.snoopytown;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressWarnings("unused")
public class Preferences
{
	private static final int PREF_AGEGATE_MAX_AGE = 13;
	/**
	 * The stored value is an age in years, kept as a decimal string.
	 */
	public static final String PREF_AGEGATE = "agate";

	private static SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GameApplication.APP_CONTEXT);

	// Function to save data in SharedPreferences :
	public static void saveInPreferences(String key, String val, boolean check)
	{
		// With check true the value is always written. With false it is written only when the key
		// is absent.
		if (!inPreferences(key) || check)
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, val);
			// commit writes synchronously before returning.
			editor.commit();
		}
	}

	// Function to get data from SharedPreferences :
	public static String getFromPreferences(String key)
	{
		return preferences.getString(key, "");
	}

	// Function to verify that a SharedPreferences field exists :
	public static boolean inPreferences(String pref)
	{
		return preferences.contains(pref);
	}

	// Function to remove a shared preferences field with the given key
	public static void removeFromPreferences(String pref)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(pref);
		editor.commit();
	}

	public static boolean isCoppaEnabled()
	{
		String age = Preferences.getFromPreferences(Preferences.PREF_AGEGATE);
		// The key must hold a number. For example, "12" gives true and the splash default "100"
		// gives false.
		return Integer.valueOf(age) < PREF_AGEGATE_MAX_AGE;
	}
}
