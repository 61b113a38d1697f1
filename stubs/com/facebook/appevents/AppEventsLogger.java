// A stand-in of the Facebook SDK's AppEventsLogger, written for this project: it logs and sends nothing.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
    public static void activateApp(Context context)
    {
        Log.i("AppEventsLogger", "activateApp " + context.getPackageName());
    }

    public static void deactivateApp(Context context)
    {
        Log.i("AppEventsLogger", "deactivateApp " + context.getPackageName());
    }
}
