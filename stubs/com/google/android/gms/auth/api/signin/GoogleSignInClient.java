/*
 * Stand-in for Google Sign-In's client: the sign-in screen's intent, and signing out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .setPackage("com.google.android.gms")
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }

    /**
     * The task is already complete in this stub, while the real signOut finishes asynchronously.
     */
    public Task<Void> signOut() {
        GoogleSignIn.signOutAccount();
        return new Task<>(null, null);
    }
}
