// A stand-in of the Facebook SDK's FacebookSdk, written for this project.
// It reads the Graph API's address from the system property facebook.graph.url
// (Facebook's Graph address by default), so that tests and runs can point it at this machine.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk
{
    static String graphUrl;

    public static void sdkInitialize(Context context)
    {
        graphUrl = System.getProperty("facebook.graph.url", "https://graph.facebook.com");
        Log.i("FacebookSdk", "initialized for " + context.getPackageName() + ", Graph at " + graphUrl);
    }
}
