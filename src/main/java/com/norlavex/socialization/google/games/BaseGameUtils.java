package com.norlavex.socialization.google.games;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Google Play Games connection helpers.
 */
public class BaseGameUtils {

	/**
	 * Starts the failure's resolution for requestCode and returns true when it has one. Otherwise
	 * (or when the resolution cannot be started) it shows the error and returns false.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
			int requestCode, int errorStringId) {
		if (result.hasResolution()) {
			try {
				// Returns right after starting. The outcome arrives later in the activity's
				// onActivityResult for requestCode.
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				// The resolution is gone: the error is shown below.
			}
		}
		// The dialog is shown on the activity, so the activity must still be alive. errorStringId
		// is a string resource id.
		new AlertDialog.Builder(activity).setMessage(errorStringId).setNeutralButton(android.R.string.ok, null).create().show();
		return false;
	}
}
