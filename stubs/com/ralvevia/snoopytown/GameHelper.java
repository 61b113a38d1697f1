package com.ralvevia.snoopytown;

/**
 * Stand-in for the Play Games sign-in helper: only the listener that MainActivity implements.
 */
public class GameHelper
{
	public interface GameHelperListener
	{
		void onSignInFailed();

		void onSignInSucceeded();
	}
}
