package com.obrolio.services.tasks;

import android.os.AsyncTask;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.logging.Logger;
import com.obrolio.services.SsoLogin;
import com.obrolio.widgets.GnLogin;

/**
 * Logs in again with the stored login data (password or NFC, see Mode), e.g. after the account
 * was disabled and the local user deleted. The new SSO session goes to the LayoutActivity; the
 * login widget then fetches the user data again (followUp) and stops its progress screen
 * (stopProgress).
 */
public class LoginTask extends AsyncTask<LoginData, Void, SsoUser> {
    private static final String TAG = LoginTask.class.getName();

    public enum Mode {
        USERPASS,
        NFC
    }

    private final Mode mode;
    private final GnLogin loginWidget;
    private final int retries;
    private final boolean followUp;
    private final boolean stopProgress;

    /**
     * @param retries      further login attempts after a failed one
     * @param followUp     fetch the user data through the login widget after a successful login
     * @param stopProgress stop the login widget's progress screen when done
     */
    public LoginTask(Mode mode, GnLogin loginWidget, int retries, boolean followUp, boolean stopProgress) {
        this.mode = mode;
        this.loginWidget = loginWidget;
        this.retries = retries;
        this.followUp = followUp;
        this.stopProgress = stopProgress;
    }

    @Override
    protected SsoUser doInBackground(LoginData... params) {
        // One SsoUser is reused across attempts; SsoLogin returns it unchanged on failure, so the
        // ticket stays null until an attempt succeeds.
        SsoUser ssoUser = new SsoUser();
        // At most retries + 1 attempts (retries 2 gives up to 3), stopping at the first ticket; a
        // negative retries value makes no attempt.
        for (int attempt = 0; attempt <= retries && ssoUser.getTicket() == null; attempt++) {
            if (mode == Mode.NFC) {
                // params[0] is required: the task must be executed with the login data.
                ssoUser = SsoLogin.loginWithNfc(ssoUser, params[0]);
            } else {
                ssoUser = SsoLogin.loginWithPassword(ssoUser, params[0]);
            }
        }
        return ssoUser;
    }

    @Override
    protected void onPostExecute(SsoUser ssoUser) {
        Logger.log(Logger.LogLevel.CONNECTION, TAG, "Login again (" + mode + "): " + (ssoUser.getTicket() != null ? "success" : "failed"));
        if (LayoutActivity.instance != null) {
            // Set even when the login failed, replacing any earlier session with one that has no
            // ticket.
            LayoutActivity.instance.setSsoUser(ssoUser);
        }
        if (loginWidget == null) {
            return;
        }
        // User data is fetched only after a successful login; stopProgress applies either way.
        if (followUp && ssoUser.getTicket() != null) {
            loginWidget.checkfollowUpUserData();
        }
        if (stopProgress) {
            loginWidget.stopProgressScreen();
        }
    }
}
