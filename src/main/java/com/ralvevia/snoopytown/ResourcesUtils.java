/*
 * Reads a bitmap from the app's external files directory, scales both dimensions by one factor,
 * and writes the result as PNG under a new name in the same directory. Any failure while reading
 * or writing is caught and its stack trace printed, so callers get no error back.
 */
package com.ralvevia.snoopytown;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ResourcesUtils
{
	public static void resizeImageOnDeviceStorage(String resizePicFilename, String newFilename, float scale)
	{
		Log.w("Garfield JAVA", "resize image on device storage : (" + resizePicFilename + ") -> (" + newFilename + ") || scale = " + scale);

		// Try to read the file to resize

		try
		{
			// Read from file
			File f = new File(GameApplication.APP_CONTEXT.getExternalFilesDir(null), resizePicFilename);

			InputStream is = new BufferedInputStream(new FileInputStream(f));
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();

			// Resize the image
			float w = bmp.getWidth() * scale;
			float h = bmp.getHeight() * scale;

			// Casting truncates toward zero: a 150x100 image at scale 0.5 gives 75x50, and at
			// 0.333 gives 49x33.
			int ww = (int)w;
			int hh = (int)h;

			Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, ww, hh, false);

			if (resizedBitmap == null)
			{
				Log.e("Garfield JAVA", "[ResourcesUtils.resizeImageOnDeviceStorage] Resized bitmap is NULL");
				assert (false);
			}

			// Write to file with new filename

			File file;
			file = new File(GameApplication.APP_CONTEXT.getExternalFilesDir(null), newFilename);

			try
			{
				FileOutputStream out = new FileOutputStream(file);

				// PNG is lossless, so the quality hint of 90 has no effect.
				resizedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
