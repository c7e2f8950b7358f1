/*
 * Stand-in for Google Play services' sign-in screen, the activity that answers the sign-in intent
 * (GoogleSignIn.ACTION_SIGN_IN; the host registers it, the app's manifest does not list it). The
 * user types an account name (android.R.id.edit) and confirms (android.R.id.button1): the result is
 * RESULT_OK with that name as the account's server auth code. Back, or an empty name (the real
 * screen has no empty account), cancels (RESULT_CANCELED).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText account = new EditText(this);
        account.setId(android.R.id.edit);
        account.setHint("Google account");
        Button confirm = new Button(this);
        confirm.setId(android.R.id.button1);
        confirm.setText("Sign in");
        confirm.setOnClickListener(v -> {
            String name = account.getText().toString().trim();
            if (!name.isEmpty()) { // else the result stays RESULT_CANCELED, as on back
                setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, name));
            }
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(account);
        layout.addView(confirm);
        setContentView(layout);
    }
}
