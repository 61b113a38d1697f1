package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for the cocos2d-x engine's activity, which is not rebuilt here. It builds its content
 * view around the engine's view, mGLSurfaceView, and runs GL-thread work at once in place of the
 * engine's GL thread.
 */
public class Cocos2dxActivity extends Activity
{
	protected GLSurfaceView mGLSurfaceView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FrameLayout frameLayout = new FrameLayout(this);
		mGLSurfaceView = new GLSurfaceView(this);
		mGLSurfaceView.setFocusableInTouchMode(true);
		frameLayout.addView(mGLSurfaceView);
		setContentView(frameLayout);
	}

	public void runOnGLThread(final Runnable pRunnable)
	{
		pRunnable.run();
	}
}
