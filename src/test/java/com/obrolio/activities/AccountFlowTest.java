package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.obrolio.host.BackendServer;
import com.obrolio.layout.LayoutUtils;
import com.obrolio.localization.Localizer;
import com.obrolio.utils.Preferences;
import com.obrolio.utils.update.DownloadOtaManager;
import com.obrolio.widgets.GnEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account jobs against the backend stand-in: Google and e-mail sign-up (the sign-in screen,
 * answers that are no success), auto-login after a sign-up, the password-reset link and login by NFC tag, each with its error path.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {
    /**
     * Upper bound for each wait.
     */
    private static final long MAX_MS = 15000;

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer().start();
        LayoutUtils.clearScreens(); // view ids start again in each test, the screen registry is static
        // a stored serial keeps the start-up check from asking the serial server
        Preferences.putString("PREF_SERIAL_IMEI", "273000000000001");
        // Registers SignInActivity for ACTION_SIGN_IN so the Google button's intent resolves in
        // Robolectric's package manager.
        ComponentName signIn = new ComponentName(RuntimeEnvironment.getApplication(), SignInActivity.class);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(signIn);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(signIn, new IntentFilter(GoogleSignIn.ACTION_SIGN_IN));
    }

    @After
    public void stopBackend() {
        backend.stop();
        LayoutUtils.clearScreens();
    }

    @Test
    public void googleSignUpShowsTheAccountOnTheSuccessScreen() {
        LaunchFlow flow = new LaunchFlow();

        View username = signUpWithGoogle(flow, "alice");

        assertNotNull("current: " + flow.current(), username);
        // Example: account "alice" is shown as "google-alice".
        assertEquals("google-alice", ((TextView) username).getText().toString());
    }

    @Test
    public void cancelledGoogleSignInUnlocksTheButtons() {
        LaunchFlow flow = new LaunchFlow();

        signUpWithGoogle(flow, null);

        View email = LaunchFlow.find(flow.current().getWindow().getDecorView(), "btnSignUpEmail");
        // An enabled e-mail button shows the sign-up buttons were unlocked after the back press.
        assertTrue(flow.runUntil(email::isEnabled, MAX_MS));
    }

    @Test
    public void googleSignUpWithUnreadableAnswerUnlocksTheButtons() {
        backend.signUpAnswer = "<html>Service unavailable</html>";
        LaunchFlow flow = new LaunchFlow();

        signUpWithGoogle(flow, "alice");

        View email = LaunchFlow.find(flow.current().getWindow().getDecorView(), "btnSignUpEmail");
        assertTrue(flow.runUntil(email::isEnabled, MAX_MS));
    }

    @Test
    public void failedEmailSignUpKeepsTheFormForAnotherTry() {
        LaunchFlow flow = new LaunchFlow();
        flow.runUntil(SignUpActivity.class, "btnSignUpEmail", MAX_MS).performClick();
        View form = flow.current().getWindow().getDecorView();
        ((GnEditText) LaunchFlow.find(form, "etSignUpEmailUserName")).getEditText().setText("ann@acme.example");
        ((GnEditText) LaunchFlow.find(form, "etSignUpEmailPassword")).getEditText().setText("secret12");
        ((GnEditText) LaunchFlow.find(form, "etSignUpEmailPasswordRepeat")).getEditText().setText("secret12");
        // A click rather than setChecked, so the box's listeners run.
        LaunchFlow.find(form, "cbSignUpEmailEula").performClick();
        View confirm = LaunchFlow.find(form, "btnSignUpEmailConfirm");

        // Both failures on the same form, one after the other: a JSON error status, then a
        // non-JSON page. After each the confirm button must come back and no success screen
        // appear.
        for (String answer : new String[]{"{\"loginStatus\":{\"code\":\"3\",\"error\":\"invalid e-mail\"}}", "<html>Service unavailable</html>"}) {
            backend.signUpAnswer = answer;
            confirm.performClick();

            assertTrue(answer, flow.runUntil(confirm::isEnabled, MAX_MS));
            assertNull(answer, LaunchFlow.find(flow.current().getWindow().getDecorView(), "tvSignUpSuccessUsername"));
        }
    }

    @Test
    public void continueAfterSignUpLogsInByItself() {
        LaunchFlow flow = new LaunchFlow();
        signUpWithGoogle(flow, "alice");

        LaunchFlow.find(flow.current().getWindow().getDecorView(), "btnSignUpSuccessContinue").performClick();

        assertTrue(flow.runUntil(() -> shown(flow, LayoutActivity.class, "tvAppManagerTitle"), MAX_MS));
    }

    @Test
    public void wrongStoredPasswordShowsLoginRefused() {
        backend.addUser("bob", "secret1", null);
        // Stored credentials and auto-login, so the start logs in by itself with the wrong
        // password.
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
        Preferences.putString("PREF_KEY_LOGIN_CREDENTIALS_USERNAME", "bob");
        Preferences.putString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", "wrong12");
        Preferences.putString("PREF_KEY_LOGIN_NFC", "");
        Preferences.putBoolean("PREF_KEY_AUTO_LOGIN", true);

        assertDialog(new LaunchFlow(), "@string/$msgBoxLoginFailed");
    }

    @Test
    public void resetLinkOpensTheFormThatChangesThePassword() {
        BackendServer.User bob = backend.addUser("bob", "secret1", null);
        // Ticket "t1" belongs to bob, so the reset must change his password.
        backend.tickets.put("t1", bob);
        LaunchFlow flow = loginScreen();

        resetPassword(flow, "https://sso.vendor.example/sso/resetPassword?ticket=t1");

        assertDialog(flow, "@string/$msgBoxPasswordResetDone");
        assertEquals("newpass1", bob.password);
    }

    @Test
    public void otherLinksOfTheSsoHostAreLeftToTheBrowser() {
        // Robolectric has no browser, so null means none of the app's activities claims the APK
        // link.
        Intent apk = new Intent(Intent.ACTION_VIEW, Uri.parse(DownloadOtaManager.INSTANCE.getApkUrl()))
                .addCategory(Intent.CATEGORY_BROWSABLE);

        assertNull(apk.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
    }

    @Test
    public void resetWithUnknownTicketFails() {
        LaunchFlow flow = loginScreen();

        resetPassword(flow, "https://testsso.vendor.example/sso/resetPassword?ticket=unknown");

        assertDialog(flow, "@string/$msgBoxPasswordResetFailed");
    }

    @Test
    public void nfcTagLogsInOnTheLoginScreen() {
        backend.addUser("bob", "secret1", "04A1B2C3");
        LaunchFlow flow = loginScreen();

        // Bytes 04 A1 B2 C3 match the tag "04A1B2C3" registered for bob.
        scanTag(flow, new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3});

        assertTrue(flow.runUntil(() -> shown(flow, LayoutActivity.class, "tvAppManagerTitle"), MAX_MS));
    }

    @Test
    public void unknownNfcTagShowsLoginRefused() {
        backend.addUser("bob", "secret1", "04A1B2C3");
        LaunchFlow flow = loginScreen();

        // An id no user has.
        scanTag(flow, new byte[]{0x04, 0x00});

        assertDialog(flow, "@string/$msgBoxLoginFailed");
    }

    @Test
    public void disabledAccountLogsInAgainAndBeforeALoginDoesNothing() {
        backend.addUser("bob", "secret1", null);
        LaunchFlow flow = loginScreen();
        // Sent before any login; it must cause no login, so after the login below exactly one
        // ticket exists.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.obrolio.ACCOUNT_DISABLED"));
        flow.logIn("bob", "secret1", MAX_MS);
        assertEquals(1, backend.tickets.size());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.obrolio.ACCOUNT_DISABLED"));

        assertTrue(flow.runUntil(() -> backend.tickets.size() >= 2, MAX_MS)); // screens of earlier tests may log in too
    }

    /**
     * From the first start's sign-up screen: taps the Google button and answers the sign-in
     * screen it opens with the account name (null: back). Returns the success screen's user name.
     */
    private static View signUpWithGoogle(LaunchFlow flow, String account) {
        flow.runUntil(SignUpActivity.class, "btnSignUpGoogle", MAX_MS).performClick();
        Activity signUp = flow.current();
        // The intent the Google button started; resolving it checks it reaches SignInActivity
        // through the filter added in startBackend.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request, 0).activityInfo.name);
        ActivityController<SignInActivity> signIn = Robolectric.buildActivity(SignInActivity.class, new Intent(request)).setup();
        if (account != null) {
            ((EditText) signIn.get().findViewById(android.R.id.edit)).setText(account);
            signIn.get().findViewById(android.R.id.button1).performClick();
        } else {
            signIn.get().onBackPressed();
        }
        // The result is handed back by hand; receiveResult matches it to the request by its
        // intent.
        shadowOf(signUp).receiveResult(request, shadowOf(signIn.get()).getResultCode(), shadowOf(signIn.get()).getResultIntent());
        // With no account nothing is waited for and null is returned.
        return account == null ? null : flow.runUntil(SignUpActivity.class, "tvSignUpSuccessUsername", MAX_MS);
    }

    private static LaunchFlow loginScreen() {
        // Same preference as above, so the flow ends on the login layout rather than sign-up.
        Preferences.putString("PREF_KEY_VIRGIN_LAUNCHER", "virginSuccess");
        LaunchFlow flow = new LaunchFlow();
        assertTrue(flow.runUntil(() -> shown(flow, LayoutActivity.class, "btnLogin"), MAX_MS));
        return flow;
    }

    /** Opens the link as a browser does and saves "newpass1" in the reset form it shows. */
    private static void resetPassword(LaunchFlow flow, String link) {
        // NEW_TASK is needed to start an activity from the application context.
        RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        View password = flow.runUntil(LayoutActivity.class, "etResetPassword", MAX_MS);
        assertNotNull("current: " + flow.current(), password);
        ((EditText) password).setText("newpass1");
        ((EditText) LaunchFlow.find(password.getRootView(), "etResetPasswordRepeat")).setText("newpass1");
        LaunchFlow.find(password.getRootView(), "btnResetPassword").performClick();
    }

    /** Hands a discovered tag with that id to the current activity, as the device's NFC service does. */
    private static void scanTag(LaunchFlow flow, byte[] id) {
        ((LayoutActivity) flow.current()).onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id));
    }

    private static boolean shown(LaunchFlow flow, Class<? extends Activity> type, String id) {
        // The view is looked up only while the current activity has that type; isShown needs every
        // ancestor visible.
        View view = type.isInstance(flow.current()) ? LaunchFlow.find(flow.current().getWindow().getDecorView(), id) : null;
        return view != null && view.isShown();
    }

    private static void assertDialog(LaunchFlow flow, String message) {
        // Compares localized text, so the test doesn't depend on the language.
        String text = Localizer.getInstance().getString(message);
        assertTrue(text, flow.runUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest dialog is checked; contentEquals because the message is a
            // CharSequence.
            return dialog != null && dialog.isShowing() && text.contentEquals(shadowOf(dialog).getMessage());
        }, MAX_MS));
    }
}
