/*
 * Stand-in for Google Play services' GoogleSignIn: no Google account is ever signed in on this
 * device. The client's sign-in intent (action "com.google.android.gms.auth.api.signin.SIGN_IN")
 * opens the screen that answers it (SignInActivity); that screen's result data carries the account's server auth
 * code in the string extra "serverAuthCode". A result without it counts as a cancelled sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";
    /** Status code of a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    /**
     * Always null: nobody stays signed in.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Always null in this stub; Play services returns the account last signed in on the
        // device, if any.
        return null;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * The account whose server auth code the result carries, or a Task failing with
     * ApiException(12501) when there is none (cancelled; data is null then).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String serverAuthCode = data == null ? null : data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
        if (serverAuthCode == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        return new Task<>(new GoogleSignInAccount(serverAuthCode), null);
    }
}
