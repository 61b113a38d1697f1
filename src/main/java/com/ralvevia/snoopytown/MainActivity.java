/*
 * Hosts the cocos2d-x game. On its first creation in a process it hands off to a splash screen;
 * later it sets the static context references, starts the service interfaces, overlays an intro
 * video with a skip button and forwards lifecycle and activity-result events to those interfaces.
 * It also overrides runOnGLThread so that work posted while the activity is stopped is queued in
 * runnables and replayed on resume. sRunning, set by onResume and cleared by onStop, decides which
 * path a runnable takes.
 */
package com.ralvevia.snoopytown;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.VideoView;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHandler;

public class MainActivity extends Cocos2dxActivity implements GameHelper.GameHelperListener
{
	public static boolean sVideoRunning = false;
	public static boolean sRunning = false;
	/**
	 * Set in onCreate; IABInterface and Misc reach the activity through it, and IABInterface casts
	 * it to MainActivity for runOnGLThread.
	 */
	public static Activity ACTIVITY_CONTEXT = null;
	public static int requestCode = 0;
	public native int nativeOnVideoFinished();
	
	/**
	 * Queue of GL-thread work posted while sRunning is false; created in onCreate, flushed in
	 * onResume, and guarded by its own lock.
	 */
	public static ArrayList<Runnable> runnables = null;

	private VideoView introVideo = null;
	private ImageButton skipButton = null;

	private void setFullscreen()
	{
		getWindow().getDecorView().setKeepScreenOn(true);
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		// After the base class runs, the first creation in a process only launches the splash and
		// finishes, so none of the setup below happens for that instance.
		super.onCreate(savedInstanceState);

		// Splash
		if(pushSplashScreenIfNeccesary()) return;

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Fullscreen
		setFullscreen();
		
		runnables = new ArrayList<Runnable>();
		ACTIVITY_CONTEXT = this;
		Cocos2dxHandler.ACTIVITY_CONTEXT = this;
		BigFatInterface.init();
		NotificationInterface.init(this);
		getWindow().getDecorView().setKeepScreenOn(true);
		
		FacebookInterface.onCreate();

		// The intro video and its skip button lie over the engine's view; the button shows only
		// while the video plays.
		introVideo = new VideoView(this);
		addContentView(introVideo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		skipButton = new ImageButton(this);
		skipButton.setVisibility(View.INVISIBLE);
		addContentView(skipButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		
	}

	public void playVideo()
	{
		if(!sVideoRunning)
		{
			sVideoRunning = true;
								
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// Places the button in the bottom-right corner by subtracting its current size from
			// the display size.
			skipButton.setX(metrics.widthPixels-skipButton.getWidth());
			skipButton.setY(metrics.heightPixels-skipButton.getHeight());
			skipButton.setVisibility(View.VISIBLE);
	
			introVideo.setMediaController(null);	
			introVideo.setVideoURI(Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.intro));
	
			skipButton.setImageURI(Uri.parse("android.resource://"+getPackageName()+"/"+R.drawable.skip_button));
	
			introVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					disableVideo();
				}
			});
	
			introVideo.start();
			introVideo.requestFocus();
	
			skipButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{	
					disableVideo();
				}
			});
		}
	}

	private void disableVideo()
	{
		// The flag makes repeated calls from completion, skip and onPause notify native only once
		// per playback.
		if(sVideoRunning)
		{
			introVideo.setVisibility(View.GONE);
			skipButton.setVisibility(View.GONE);
			mGLSurfaceView.requestFocus();
			nativeOnVideoFinished();
			sVideoRunning = false;

		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		BigFatInterface.onPause();
		FacebookInterface.onPause();
		disableVideo();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		
		Device.sendAppClassLoaderToC(GameApplication.APP_CONTEXT.getClassLoader());
		BigFatInterface.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// From here until onResume, runOnGLThread queues work instead of posting it.
		sRunning = false;
		BigFatInterface.onStop();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		BigFatInterface.onResume();
		FacebookInterface.onResume();
		
		// Set before the flush so runnables posted from now on go straight to the GL thread; the
		// replay keeps queued order and clears under the same lock that runOnGLThread adds under.
		sRunning = true;
		NotificationInterface.flushAllPendingNotifications();
		setFullscreen();
		
		// Flush the runnables queued while the activity was not running
		AsyncTask.execute(new Runnable() {
		    @Override 
		    public void run() {
		    	int i = 0;
		    	synchronized (runnables) {
		        for(i = 0 ; i < runnables.size() ; i++)
		        	((Cocos2dxActivity)ACTIVITY_CONTEXT).runOnGLThread(runnables.get(i));
		        runnables.clear();
		    	}
		    }
		});	
		
	}

	@Override 
	public void onSignInFailed(){}

	@Override
	public void onSignInSucceeded(){}

	@SuppressWarnings("deprecation")
	@Override
	public void setContentView(int layoutResId) 
	{
		super.setContentView(layoutResId);
		BigFatInterface.setContentView(layoutResId);
	}
	
	@Override
	public Resources getResources()
	{
		return BigFatInterface.getResources(super.getResources());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Stores the last request code statically, then passes every result to both
		// FacebookInterface and the billing helper.
		MainActivity.requestCode = requestCode;
		FacebookInterface.onActivityResult(requestCode, resultCode, data);
		IABInterface.mHelper.handleActivityResult(requestCode, resultCode,data);
	}
	
	/**
	 * Posts directly while the activity runs; otherwise queues the runnable for onResume.
	 */
	public void runOnGLThread(final Runnable pRunnable) {
		if(MainActivity.sRunning){
			super.runOnGLThread(pRunnable);
		}
		else{
			synchronized (runnables) {
				runnables.add(pRunnable);
			}
		}
    }
	/**
	 * Static, so it lasts across activity instances in the same process; once it is true, onCreate
	 * skips the splash.
	 */
	private static boolean sShowSplash = false;
	private boolean pushSplashScreenIfNeccesary(){
		boolean preSplashIsNeeded = !sShowSplash;
		if(preSplashIsNeeded) {
			Intent splashIntent = new Intent(this, SplashScreenActivity.class);
			startActivity(splashIntent);
			finish();
			sShowSplash = true;
		}
		return preSplashIsNeeded;



	}
}
