/*
 * Application subclass that loads the native library "main" when the class loads, publishes the
 * application context and instance in static fields, and starts in-app billing setup at process
 * start. Its static helpers read package version data and build store, browser and mail intents
 * through MainActivity.ACTIVITY_CONTEXT. They also post UI work such as back-press and video
 * playback to the UI thread. Resources are wrapped in Leanplum's resource class, and memory trims
 * are forwarded to Device.
 */
package com.ralvevia.snoopytown;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.leanplum.LeanplumResources;

import java.util.TimeZone;

//--------------------------------------------------------------------------------------------------
public class GameApplication extends Application
{
    static
    {
        // The library loads in the static initializer, so native methods declared elsewhere, such
        // as FacebookInterface's, are available before anything calls them.
        System.loadLibrary("main");
    }
    
    //// CONSTANTS ////
    public static final String GG_ANDROID_STORE = "GG_PLAYSTORE";
    
    //// INSTANCES ////
    public static Context APP_CONTEXT = null;
    public static Application APP_INSTANCE = null;
    
    //----------------------------------------------------------------------------------------------
    public static String getAppVersion()
    {
        String result = "0.0";
        
        try
        {
            // Both version helpers read the installed package's PackageInfo through APP_CONTEXT,
            // so they return real values only after onCreate has set it.
            result = APP_CONTEXT.getPackageManager().getPackageInfo(APP_CONTEXT.getPackageName(), 0).versionName;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    public static float getBuildVersion()
    {
        float result = 1.0f;
        
        try
        {
            // The integer versionCode is widened to float, so versionCode 42 returns 42.0. A
            // failed lookup keeps the default 1.0.
            result = APP_CONTEXT.getPackageManager().getPackageInfo(APP_CONTEXT.getPackageName(), 0).versionCode;
        }
        catch (final PackageManager.NameNotFoundException e)
        {
        }
        
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    public static String getBundleId()
    {
        return APP_CONTEXT.getPackageName();
    }
    
    //----------------------------------------------------------------------------------------------
    public static String getTargetPlatform()
    {
        // Always returns Android_GooglePlay.
        String ret = "Android_";
        ret += "GooglePlay";
        return ret;
    }

    //----------------------------------------------------------------------------------------------
    public static String getTimeZone()
    {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }
    
    //----------------------------------------------------------------------------------------------
    public static void closeApp()
    {	
    	Log.e("", "[java] closeApp");
    	
        MainActivity.ACTIVITY_CONTEXT.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	// Closing is done by simulating the back button, so the activity's own back
            	// handling decides what happens.
            	MainActivity.ACTIVITY_CONTEXT.onBackPressed();
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    public static void openPlayStore()
    {
        String appName = getBundleId();

        try
        {
        	// The market: URI opens the store app. If no activity handles it, the catch retries
        	// with the web store page.
        	MainActivity.ACTIVITY_CONTEXT.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
        }
        catch (ActivityNotFoundException e)
        {
        	MainActivity.ACTIVITY_CONTEXT.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public static void openUrl(String url)
    {	
    	final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        // When no activity can handle the URL, nothing is opened and no error is raised.
        if (intent.resolveActivity(MainActivity.ACTIVITY_CONTEXT.getPackageManager()) != null)
        {
        	MainActivity.ACTIVITY_CONTEXT.startActivity(intent);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public static void composeMail(String address, String subject, String content)
    {
    	// ACTION_SENDTO with a mailto: URI limits the choice to mail apps. The address is wrapped
    	// in a one-element array because EXTRA_EMAIL takes a String array.
    	final Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
    	intent.setData(Uri.parse("mailto:"));
    	intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
    	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    	intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        if (intent.resolveActivity(MainActivity.ACTIVITY_CONTEXT.getPackageManager()) != null)
        {
        	MainActivity.ACTIVITY_CONTEXT.startActivity(intent);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public static void playVideo(String filename)
    {
        ((MainActivity)MainActivity.ACTIVITY_CONTEXT).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            	((MainActivity)MainActivity.ACTIVITY_CONTEXT).playVideo();
            }
        });
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate()
    {
        // APP_INSTANCE is set before BigFatInterface.onCreate runs, but APP_CONTEXT is set only
        // after super.onCreate, so it is still null during that call.
        APP_INSTANCE = this;
        
        BigFatInterface.onCreate();
        
        super.onCreate();
        
        APP_CONTEXT = getApplicationContext();
        
        //Start IAB Service
        IABInterface.init();
        // Billing is initialized and set up only after APP_CONTEXT has been assigned.
        IABInterface.startSetup();
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    public Resources getResources()
    {
        // Each call builds a new LeanplumResources wrapper around the base resources.
        return new LeanplumResources(super.getResources());
    }
    
    //----------------------------------------------------------------------------------------------
    @Override
    public void onTrimMemory(int level)
    {
        // Every trim level is forwarded as the same memory warning; the level itself is not passed
        // on.
        Device.onMemoryWarning();
    }
}
