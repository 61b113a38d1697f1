package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the cocos2d-x engine's handler: only the activity that the game registers with it.
 */
public class Cocos2dxHandler
{
	public static Activity ACTIVITY_CONTEXT = null;
}
