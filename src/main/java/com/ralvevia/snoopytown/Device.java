package com.ralvevia.snoopytown;

import java.io.File;

/**
 * Device facts and events shared with the game's native code.
 */
public class Device
{
	/**
	 * The app's external files folder, where the game reads and writes its files. Its Resources
	 * subfolder, where downloaded images go, is made when missing.
	 */
	public static String getStoragePath()
	{
		File storage = GameApplication.APP_CONTEXT.getExternalFilesDir(null);
		new File(storage, "Resources").mkdirs();
		return storage.getAbsolutePath();
	}

	public static native void onMemoryWarning();

	public static native void sendAppClassLoaderToC(ClassLoader classLoader);
}
