/*
 * Stand-in for Google Play services' ConnectionResult (no registry here serves Play services): the
 * outcome of a connection attempt, with the screen that resolves it when there is one.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final Intent resolution;
    private final String errorMessage;

    public ConnectionResult(int errorCode, Intent resolution, String errorMessage) {
        this.errorCode = errorCode;
        this.resolution = resolution;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean hasResolution() {
        return null != resolution;
    }

    /** Starts the resolving screen; its result comes back to the activity for requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (null == resolution) {
            throw new IntentSender.SendIntentException("no resolution");
        }
        // Starts a plain Intent; Play services holds a PendingIntent and starts it as an
        // IntentSender.
        activity.startActivityForResult(resolution, requestCode);
    }
}
