package com.ralvevia.snoopytown;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Shows the splash for SPLASH_DELAY_MS, then starts the game or asks for the age.
 */
public class SplashScreenActivity extends Activity
{
	// Set to true to disable Age Gate
	static final boolean SKIP_AGE_GATE = true;

	// Max age range
	static final int AGEGATE_MAX_YEAR_DIFF = 100;

	// Request code when calling open URL
	static final int OPEN_URL_ACTIVITY = 1000;

	// Duration of wait
	private final int SPLASH_DELAY_MS = 3000;

	/**
	 * Holds this activity for use in the delayed Runnable and the dialog fragment.
	 */
	SplashScreenActivity mActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the layout as XML layout defined in res/layout/activity_splash_screen.xml
		setContentView(R.layout.activity_splash_screen);

		// Hide status bar and do full screen
		getWindow().getDecorView().setKeepScreenOn(true);
		getWindow().getDecorView().setSystemUiVisibility( (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));

		// Set this activity as mActivity
		mActivity = this;

		// Force fade in and fade out animation
		mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// Instantiate a Handler it will allow to delay the the task at SPLASH_DELAY_MS
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Left with Back before the delay ran out: the game is not started.
				if (mActivity.isFinishing())
					return;

				// If there is no age in Preferences then set the default value to 100
				if (!Preferences.inPreferences(Preferences.PREF_AGEGATE))
					Preferences.saveInPreferences(Preferences.PREF_AGEGATE, Integer.toString(AGEGATE_MAX_YEAR_DIFF), true);

				// If we skip agegate just Start the Game
				if (SKIP_AGE_GATE)
				{
					mActivity.startGame();
				}
				// Else show a dialog asking to choose an age
				else
					mActivity.showCoppaDialog();
			}
		}, SPLASH_DELAY_MS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// An AlertDialog button dismisses the dialog, so it is shown again on return from the
		// browser.
		if (requestCode == OPEN_URL_ACTIVITY) {
			showCoppaDialog();
		}
	}

	/*************************************************************************************************************************
	 * Coppa Dialog
	 ************************************************************************************************************************/

	protected void showCoppaDialog(){
		// Open the AgeGate DialogFragment to ask for the age
		DialogFragment newFragment = new AgeGateDialogFragment();
		// Not cancelable, so Back or an outside tap cannot close it without a choice.
		newFragment.setCancelable(false);
		newFragment.show(getFragmentManager(), "datePicker");
	}

	/*
	 * Class AgeGateDialogFragment is a DialogFragment that shows a year NumberPicker to the user. When he has accepted we save
	 * the resulting age using saveInPreferences
	 */
	public static class AgeGateDialogFragment extends DialogFragment
	{
		// Store the activity to get strings
		SplashScreenActivity mActivity = null;

		// onCreateDialog is the main method
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// The cast requires this fragment to be hosted by SplashScreenActivity.
			mActivity = (SplashScreenActivity)getActivity();

			final int currentYear = Calendar.getInstance().get(Calendar.YEAR);

			// Inflate the layout for the NumberPicker
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.dialog_agegate, null);

			// Setup NumberPicker
			final NumberPicker picker = (NumberPicker)dialogView.findViewById(R.id.agegate_picker);
			picker.setMaxValue(currentYear);
			// The picker spans the current year Y back to Y - 100, which matches the default age
			// of 100.
			picker.setMinValue(currentYear - AGEGATE_MAX_YEAR_DIFF);
			picker.setValue(currentYear);
			// Blocks keyboard editing, so the value changes only by scrolling.
			picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.agegate_title);
			builder.setView(dialogView);

			// Create two buttons that open urls
			builder.setNegativeButton(R.string.agegate_terms_of_use, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String termsUrl = mActivity.getApplicationContext().getString(R.string.terms_of_use_url);
					mActivity.openUrl(termsUrl);
				}
			});
			builder.setNeutralButton(R.string.agegate_privacy_policy, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String termsUrl = mActivity.getApplicationContext().getString(R.string.privacy_policy_url);
					mActivity.openUrl(termsUrl);
				}
			});
			// When user validate close dialog then start the game
			builder.setPositiveButton(R.string.agegate_accept, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Age is the current year minus the picked year. A year 10 back gives "10",
					// which is under 13.
					int y = currentYear - picker.getValue();
					String age = Integer.toString(y);

					// Save the age in Preferences
					Preferences.saveInPreferences(Preferences.PREF_AGEGATE, age, true);

					// Start the game
					mActivity.startGame();
				}
			});

			return builder.create();
		}
	}

	/*************************************************************************************************************************
	 * Navigation
	 ************************************************************************************************************************/

	// Function to start the main activity

	protected void startGame()
	{
		Intent i = new Intent(mActivity, MainActivity.class);
		startActivity(i);

		// Close this activity
		finish();
	}

	// Function to open a browser and load a url
	protected void openUrl(String address)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
		// The browser opens only if some app can handle the URL. On return, onActivityResult
		// reshows the dialog.
		if ( intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, OPEN_URL_ACTIVITY);
		}
	}
}
