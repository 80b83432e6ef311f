/*
 * Handles one Google sign-in from its intent extras and then closes. onCreate builds sign-in
 * options and may sign out first. It then either reuses the last signed-in account in immediate
 * mode or starts the sign-in screen. onActivityResult turns that screen's answer into an account
 * or an ApiException. On success it sets AGSHelper's Google sign-in flag, calls the static
 * callback if one is set and finishes; on failure it reports cancel or error and finishes.
 */
package com.norlavex.socialization.google.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;

/**
 * Google sign-in without a layout: asks for the id token (for the web client id) and e-mail, reports
 * to GoogleSignInHelper.googleSignInCallback and finishes.
 */
public class GoogleSignInActivity extends Activity {

    /**
     * Only results with this request code are handled; any other result is ignored and the
     * activity stays open.
     */
    private static final int REQUEST_CODE_SIGN_IN = 9002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras mean normal mode and no sign-out.
        int loginMode = getIntent().getIntExtra("loginMode", GoogleSignInHelper.LOGIN_MODE_NORMAL);
        boolean isNeedLogout = getIntent().getBooleanExtra("isNeedLogout", false);

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(GoogleSignInHelper.getInstance().getWebClientId())
                .requestEmail()
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, options);
        if (isNeedLogout) {
            client.signOut();
        }
        // The immediate mode reuses an account that is still signed in.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // In normal mode the sign-in screen is shown even when an account is already signed in.
        if (loginMode == GoogleSignInHelper.LOGIN_MODE_IMMEDIATENESS && null != account) {
            onSignedIn(account);
            return;
        }
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_SIGN_IN) {
            return;
        }
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; otherwise the
            // account goes to onSignedIn, which finishes the activity.
            onSignedIn(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class));
        } catch (ApiException e) {
            AGSLogUtil.printDebug("[GoogleSignInActivity - onActivityResult():statusCode = " + e.getStatusCode() + "]");
            if (null != GoogleSignInHelper.googleSignInCallback) {
                // A cancel is recognised only by SIGN_IN_CANCELLED; every other status code
                // reports onError.
                if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    GoogleSignInHelper.googleSignInCallback.onCancel();
                } else {
                    GoogleSignInHelper.googleSignInCallback.onError();
                }
            }
            finish();
        }
    }

    private void onSignedIn(GoogleSignInAccount account) {
        // GoogleGamesHelper.signInAchievement connects only after a Google sign-in.
        AGSHelper.getInstance().setSignInWithGoogle(true);
        if (null != GoogleSignInHelper.googleSignInCallback) {
            // The id token and e-mail are the ones the options in onCreate asked for.
            GoogleSignInHelper.googleSignInCallback.onSuccess(account.getId(), account.getIdToken(), account.getEmail());
        }
        finish();
    }
}
