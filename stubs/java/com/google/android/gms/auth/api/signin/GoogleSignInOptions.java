/*
 * Stand-in for Google Play services' GoogleSignInOptions: what the sign-in asks for (a server auth
 * code for a client id, the e-mail address). The stand-in's sign-in screen asks for an account
 * name whatever is asked, so the options keep nothing.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestServerAuthCode(String serverClientId) {
            // Ignores the client id, which Play services uses.
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
