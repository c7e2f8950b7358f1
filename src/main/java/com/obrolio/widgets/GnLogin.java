package com.obrolio.widgets;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.inviu.ag.user.UserDeviceNetworkHistory;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionCallback;
import com.obrolio.actions.model.Action;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.io.AppFolders;
import com.obrolio.localization.Localizer;
import com.obrolio.logging.Logger;
import com.obrolio.services.NfcService;
import com.obrolio.services.SerialService;
import com.obrolio.services.SsoLogin;
import com.obrolio.services.UserApi;
import com.obrolio.storage.database.UserDatabase;
import com.obrolio.utils.DeviceInfo;
import com.obrolio.utils.DialogUtils;
import com.obrolio.utils.Preferences;
import com.obrolio.web.ApiRequest;

import java.math.BigInteger;
import java.util.HashMap;

/**
 * Login widget: user name and password fields and a login button. A login runs off the UI thread
 * (SSO login, then the backend user) behind a progress screen. On success the SSO session and the
 * login data go to the LayoutActivity, the user becomes loggedInUser (also stored in the users
 * table), and the widget's gn:event_onLogin action runs (e.g. the name of the screen to open).
 * A refused login shows a message dialog. After a sign-up (PREF_KEY_AUTO_LOGIN) it fills its fields
 * with the stored login data and logs in by itself. While shown it takes NFC tags (LayoutActivity's
 * NFC service under key -1) and logs in with the tag's id (hex) as the NFC value.
 * <p>
 * The children carry XML-style attribute maps as tags (android:id, android:text, android:hint),
 * like parsed views, so LayoutActivity.replaceStringResources relabels the button.
 */
public class GnLogin extends LinearLayout {
    private static final String TAG = GnLogin.class.getName();
    private static final int MIN_PASSWORD_LENGTH = 6;

    /** The user of the last login (or user data check); null before. */
    public static AgUserAndroid loggedInUser;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private EditText etUserName;
    private EditText etPassword;
    private ProgressDialog progressDialog;
    private AlertDialog loginRefusedDialog;
    private boolean followUpCheckComplete;
    private final NfcService nfcService = new NfcService() {
        @Override
        public void onNfcIntent(Intent intent) {
            byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            if (id != null) {
                login(new LoginData("", "", String.format("%0" + 2 * id.length + "X", new BigInteger(1, id))));
            }
        }
    };

    public GnLogin(Context context) {
        super(context);
        init(context);
    }

    public GnLogin(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        etUserName = new EditText(context);
        etUserName.setTag(attributes("etLoginUserName", null, "@string/$loginUserName"));
        etUserName.setHint(Localizer.getInstance().getString("@string/$loginUserName"));
        etUserName.setInputType(InputType.TYPE_CLASS_TEXT);
        etUserName.setId(View.generateViewId());

        etPassword = new EditText(context);
        etPassword.setTag(attributes("etLoginPassword", null, "@string/$loginPassword"));
        etPassword.setHint(Localizer.getInstance().getString("@string/$loginPassword"));
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPassword.setId(View.generateViewId());

        Button btnLogin = new Button(context);
        btnLogin.setTag(attributes("btnLogin", "@string/$loginButton", null));
        btnLogin.setText(Localizer.getInstance().getString("@string/$loginButton"));
        btnLogin.setId(View.generateViewId());
        btnLogin.setOnClickListener(v -> login());

        addView(etUserName, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(etPassword, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(btnLogin, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (context instanceof LayoutActivity) {
            ((LayoutActivity) context).setLoginWidget(this);
            if (Preferences.getBoolean("PREF_KEY_AUTO_LOGIN", false)) {
                etUserName.setText(Preferences.getString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", ""));
                etPassword.setText(Preferences.getString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", ""));
                login(new LoginData(etUserName.getText().toString(), etPassword.getText().toString(),
                        Preferences.getString("PREF_KEY_LOGIN_NFC", "")));
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getContext() instanceof LayoutActivity) {
            getActivity().putNfcService(-1, nfcService);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getContext() instanceof LayoutActivity) {
            getActivity().removeNfcService(-1);
        }
    }

    static HashMap<String, String> attributes(String id, String text, String hint) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("android:id", "@+id/" + id);
        if (text != null) attributes.put("android:text", text);
        if (hint != null) attributes.put("android:hint", hint);
        return attributes;
    }

    private LayoutActivity getActivity() {
        return (LayoutActivity) getContext();
    }

    private void login() {
        if (!checkUsernameValidation(etUserName, ActionCallback.getInstance())) return;
        if (!checkPasswordValidation(etPassword, ActionCallback.getInstance())) return;

        login(new LoginData(etUserName.getText().toString().trim(), etPassword.getText().toString(), ""));
    }

    /**
     * Logs in with the NFC value, or with user name and password when it is "".
     */
    private void login(LoginData loginData) {
        progressDialog = DialogUtils.showProgressDialog(getContext(),
                Localizer.getInstance().getString("@string/$loginProgress"), 0, false, 0, 0);

        ObrolioLauncherApplication.getExecutor().execute(() -> {
            SsoUser ssoUser = loginData.getNfc().equals("") ? SsoLogin.loginWithPassword(new SsoUser(), loginData)
                    : SsoLogin.loginWithNfc(new SsoUser(), loginData);
            AgUserAndroid user = null;
            if (ssoUser.getTicket() != null) {
                user = fetchAndStoreUser(ssoUser.getTicket());
            }
            AgUserAndroid fetchedUser = user;
            uiHandler.post(() -> onLoginFinished(loginData, ssoUser, fetchedUser));
        });
    }

    private void onLoginFinished(LoginData loginData, SsoUser ssoUser, AgUserAndroid user) {
        stopProgressScreen();
        if (ssoUser.getTicket() == null) {
            Logger.log(Logger.LogLevel.CONNECTION, TAG, "Login refused for " + loginData.getUser());
            loginRefusedDialog = DialogUtils.createMessageDialog(getActivity(),
                    Localizer.getInstance().getString("@string/$msgBoxLoginFailed"), -1, "",
                    Localizer.getInstance().getString("@string/$msgBoxErrorDialogOk"), (dialog, which) -> dialog.dismiss());
            loginRefusedDialog.show();
            return;
        }
        Preferences.putString("lastLoggedUser", user != null ? user.getUserName() : loginData.getUser()); // named in crash reports
        LayoutActivity activity = getActivity();
        activity.setLoginData(loginData);
        activity.setSsoUser(ssoUser);
        followUpCheckComplete = false;
        if (user != null) {
            applyUser(user);
        }
        etPassword.setText("");

        HashMap<String, String> tag = getTag() instanceof HashMap ? (HashMap<String, String>) getTag() : null;
        if (tag != null && tag.get("gn:event_onLogin") != null) {
            ActionCallback.getInstance().execute(new Action("gn:event_onLogin", tag.get("gn:event_onLogin")), this);
        }
    }

    /**
     * Fetches the backend user with the ticket and keeps it in the users table. Blocking.
     */
    private static AgUserAndroid fetchAndStoreUser(String ticket) {
        AgUserAndroid user = UserApi.fetchUser(userRequestUrl(), new UserDeviceNetworkHistory(), ticket);
        if (user != null && user.getUserId() != null) {
            try {
                String json = ObrolioLauncherApplication.objectMapper.writeValueAsString(user);
                if (UserDatabase.findUser(user.getUserId()) == null) {
                    UserDatabase.insertUser(user.getUserId(), user.getUserName(), null, null, user.getCompany(), json);
                } else {
                    UserDatabase.updateUser(user.getUserId(), user.getUserName(), null, null, user.getCompany(), json);
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.DATABASE, TAG, "User not stored: " + e.getMessage());
            }
        }
        return user;
    }

    /**
     * The URL of this device's backend user request (launcher version, serial, API level); also
     * used by GnAppManager's user checks.
     */
    static String userRequestUrl() {
        return ApiRequest.create("api/ag/user?launcherVersion=" + DeviceInfo.getAppVersionCode()
                + "&deviceSerialNumber=" + SerialService.getSerial()
                + "&androidApiVersion=" + Build.VERSION.SDK_INT).getUrl();
    }

    private void applyUser(AgUserAndroid user) {
        loggedInUser = user;
        followUpCheckComplete = true;
        getActivity().setAgUser(user);
    }

    /**
     * Fetches the logged-in user's data again (after a login whose user fetch failed, or a new
     * login by LoginTask).
     */
    public void checkfollowUpUserData() {
        String ticket = getActivity().getSsoUser().getTicket();
        if (ticket == null) return;
        ObrolioLauncherApplication.getExecutor().execute(() -> {
            AgUserAndroid user = fetchAndStoreUser(ticket);
            if (user != null) {
                uiHandler.post(() -> applyUser(user));
            }
        });
    }

    public boolean isFollowUpCheckComplete() {
        return followUpCheckComplete;
    }

    /**
     * True while the activity holds an SSO ticket.
     */
    public boolean isLoginStatus() {
        String ticket = getActivity().getSsoUser().getTicket();
        return ticket != null && !ticket.equals("");
    }

    public void stopProgressScreen() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Closes the dialog of a refused login, so that it does not cover a dialog the activity shows.
     */
    public void dismissPushDisabledDialog() {
        if (loginRefusedDialog != null && loginRefusedDialog.isShowing()) {
            loginRefusedDialog.dismiss();
        }
        loginRefusedDialog = null;
    }

    /**
     * A user name must not be empty; otherwise the field shows an error.
     */
    public static boolean checkUsernameValidation(EditText editText, ActionCallback actionCallback) {
        if (editText.getText().toString().trim().isEmpty()) {
            editText.requestFocus();
            editText.setError(Localizer.getInstance().getString("@string/$msgBoxLoginUserNameValidation"));
            return false;
        }
        editText.setError(null);
        return true;
    }

    /**
     * A password needs at least MIN_PASSWORD_LENGTH characters; otherwise the field shows an error.
     */
    public static boolean checkPasswordValidation(EditText editText, ActionCallback actionCallback) {
        if (editText.getText().length() < MIN_PASSWORD_LENGTH) {
            editText.requestFocus();
            editText.setError(Localizer.getInstance().getString("@string/$msgBoxLoginPasswordValidation"));
            return false;
        }
        editText.setError(null);
        return true;
    }

    /**
     * @return the number of installed sub-apps (app folders whose name does not start with "$")
     */
    public static int checkCountOfAppsInstalled() {
        int count = 0;
        for (String appId : AppFolders.listAppIds()) {
            if (!appId.startsWith("$")) count++;
        }
        return count;
    }
}
