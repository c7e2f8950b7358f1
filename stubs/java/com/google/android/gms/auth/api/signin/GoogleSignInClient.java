/*
 * Stand-in for Google Play services' GoogleSignInClient: gives the sign-in intent (see GoogleSignIn)
 * with the requested options as extras "serverClientId" and "requestEmail"; signing out has
 * nothing to undo.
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
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }

    public Task<Void> signOut() {
        return new Task<>(null, null);
    }
}
