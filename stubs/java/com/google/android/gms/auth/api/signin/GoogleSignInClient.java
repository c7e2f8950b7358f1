/*
 * Stand-in for Google Play services' GoogleSignInClient: gives the sign-in intent (see GoogleSignIn);
 * signing out has nothing to undo.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        // Already finished here, unlike the real sign-out, which completes asynchronously.
        return new Task<>(null, null);
    }
}
