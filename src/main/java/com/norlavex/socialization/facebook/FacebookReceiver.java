/*
 * Receives Facebook app-call broadcasts and only logs, under the HelloFacebook tag, whether the
 * call with the given id succeeded or failed; the action and data arguments are ignored.
 */
package com.norlavex.socialization.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookBroadcastReceiver;

public class FacebookReceiver extends FacebookBroadcastReceiver {
    protected void onSuccessfulAppCall(
            String appCallId,
            String action,
            Bundle data) {
        Log.d(
                "HelloFacebook",
                String.format(
                        "Photo uploaded by call " + appCallId + " succeeded."));
    }

    protected void onFailedAppCall(
            String appCallId,
            String action,
            Bundle data) {
        Log.d(
                "HelloFacebook",
                String.format(
                        "Photo uploaded by call " + appCallId + " failed."));
    }
}
