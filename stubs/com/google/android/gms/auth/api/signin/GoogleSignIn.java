/*
 * Stand-in for Google Sign-In, a service that is not here. It keeps the account signed in on this
 * device. The sign-in screen (intent action ACTION_SIGN_IN) answers through its result intent:
 * extras "id", "idToken", "email" for an account, or "statusCode"; no intent means cancelled.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /**
     * Kept only in memory, unlike Google Sign-In, which keeps the account across process restarts.
     */
    private static GoogleSignInAccount account = null;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (null == data) {
            return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        String id = data.getStringExtra("id");
        if (null == id) {
            int status = data.getIntExtra("statusCode", GoogleSignInStatusCodes.SIGN_IN_FAILED);
            return new Task<>(null, new ApiException(status));
        }
        account = new GoogleSignInAccount(id, data.getStringExtra("idToken"), data.getStringExtra("email"));
        return new Task<>(account, null);
    }

    /** Forgets the signed-in account (signing out of the client or of games). */
    public static void signOutAccount() {
        account = null;
    }
}
