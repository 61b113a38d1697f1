/*
 * Downloads one image over HTTP on a background thread and decodes it into a Bitmap. Back on the
 * UI thread, it writes that Bitmap as a PNG under the device storage's Resources folder, with a
 * file name built from the user id and the requested size. When the callDelegate flag is set, the
 * outcome goes out through FacebookInterface.facebookProfilePictureDidFinishDownloading: false
 * after a network, decode or write failure, and true after the file is written.
 */
package com.ralvevia.snoopytown;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//--------------------------------------------------------------------------------------------------
class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
{
    private String mUserId = null;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * When false, sendResult does nothing: the download and the file write still happen, but no
     * result is reported.
     */
    private boolean mCallDelegate = false;
    
    //----------------------------------------------------------------------------------------------
    public DownloadImageTask(String userId, int width, int height, boolean callDelegate)
    {
        mUserId = userId;
        mWidth = width;
        mHeight = height;
        mCallDelegate = callDelegate;
    }
    
    //----------------------------------------------------------------------------------------------
    private void sendResult(boolean result)
    {
        if (mCallDelegate)
            FacebookInterface.facebookProfilePictureDidFinishDownloading(mUserId, result);
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    protected Bitmap doInBackground(String... urls)
    {
        // Only the first URL is read; FacebookInterface starts the task with exactly one.
        String urldisplay = urls[0];
        Bitmap ret = null;

        try
        {
            URL url = new URL(urldisplay);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            ret = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        }
        catch (Exception e)
        {
            sendResult(false);
            // Cancelled, so onPostExecute does not report the failure a second time.
            cancel(false);
        }

        return ret;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(Bitmap result)
    {
        // For example, user id 123 at 100 by 50 gives the name 123_100x50, so each size of one
        // user's picture gets its own file.
        String path = mUserId + "_" + Integer.toString(mWidth) + "x" + Integer.toString(mHeight);
        File output_file = new File(Device.getStoragePath() + "/Resources/" + path);
        FileOutputStream out;
        try
        {
            out = new FileOutputStream(output_file);
            try
            {
                // If decodeStream returned null, this call throws, and the catch below reports it
                // as a failure.
                if (!result.compress(Bitmap.CompressFormat.PNG, 100, out))
                    throw new IOException("PNG not written");
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception e)
        {
            sendResult(false);
            return;
        }

        // Success is reported only after compress has written the file.
        sendResult(true);
    }
}
