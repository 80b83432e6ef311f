/*
 * Holds process-wide Google sign-in state in a lazily created singleton. checkState must run
 * first: it reads CHANNEL_SERVER_CLIENT_ID from the app's metadata and marks the helper ready only
 * when that value is non-empty. requestLogin then stores the caller's callback in a static field
 * and starts GoogleSignInActivity with the login mode and logout flag as extras, so the launched
 * activity can reach the callback through that field.
 */
package com.norlavex.socialization.google.signin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.utils.AppUtil;

public class GoogleSignInHelper {

    /**
     * False until checkState finds a non-empty client id, and reset to false if a later check
     * finds none.
     */
    private boolean checkState = false;
    private static GoogleSignInHelper instance = null;
    public static final int LOGIN_MODE_NORMAL = 0;
    public static final int LOGIN_MODE_IMMEDIATENESS = 1;
    private String webClientId;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized GoogleSignInHelper getInstance() {
        if (null == instance) {
            instance = new GoogleSignInHelper();
        }
        return instance;
    }

    private GoogleSignInHelper() {

    }

    public void checkState(Activity activity) {
        // A missing key and an empty string both leave the helper not ready.
        webClientId = AppUtil.getAppMeta(activity).getString("CHANNEL_SERVER_CLIENT_ID", null);
        if (TextUtils.isEmpty(webClientId)) {
            AGSLogUtil.printDebug("[GoogleSignInHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_GOOOGLE_SIGNIN_WITHOUT_CLIENT_ID + "]");
            checkState = false;
        } else {
            AGSLogUtil.printDebug("[GoogleSignInHelper - checkState():resultCode = " + AGSGlobal.AGS_RESULT_INIT_GOOOGLE_SIGNIN_SUCCESS + "]");
            checkState = true;
        }
    }

    public boolean isReady() {
        return this.checkState;
    }

    /**
     * Static and overwritten on each ready requestLogin call, so only the most recent caller's
     * callback is kept.
     */
    public static GoogleSignInCallback googleSignInCallback = null;

    public void requestLogin(Activity activity, int loginMode, boolean isNeedLogout, GoogleSignInCallback googleSignInCallback) {
        // When the helper is not ready, the request is dropped and the callback is never invoked.
        if (isReady()) {
            GoogleSignInHelper.googleSignInCallback = googleSignInCallback;
            // With a null activity the callback is still stored, but nothing is launched.
            if (null != activity) {
                Intent intent = new Intent(activity, GoogleSignInActivity.class);
                intent.putExtra("loginMode", loginMode);
                intent.putExtra("isNeedLogout", isNeedLogout);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Null until checkState has run, and null or empty if the metadata lacks the key.
     */
    public String getWebClientId() {
        return webClientId;
    }

    public interface GoogleSignInCallback {
        void onSuccess(String id, String idToken, String email);

        void onCancel();

        void onError();
    }

}
