package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.localization.Localizer;
import com.obrolio.logging.Logger;
import com.obrolio.utils.DialogUtils;
import com.obrolio.web.ApiRequest;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Password-reset form shown over the layout for an SSO reset link: the new password twice and a
 * button. It posts {"ticket":"...","password":"..."} to api/sso/resetPassword (200 = done); the
 * ticket is the link's "ticket" query parameter, or the whole link when it has none. When done the
 * form removes itself and the activity forgets the ticket. Its views carry XML-style attribute maps
 * as tags (android:id etc.), like GnLogin's.
 */
public class GnResetPassword extends LinearLayout {
    private static final String TAG = GnResetPassword.class.getName();
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * The request runs on the executor; results go through the main looper so views are touched
     * only on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final EditText etPassword;
    private final EditText etPasswordRepeat;
    private final Button btnReset;
    private String ticket;

    /**
     * @param orientation the screen orientation it is shown in; the form looks the same in both
     */
    public GnResetPassword(Context context, int orientation) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        TextView tvTitle = new TextView(context);
        tvTitle.setText(Localizer.getInstance().getString("@string/$resetPasswordTitle"));

        etPassword = new EditText(context);
        // The tag's id lets the field be found by name, as in GnLogin's forms.
        etPassword.setTag(GnLogin.attributes("etResetPassword", null, "@string/$resetPasswordNew"));
        etPassword.setHint(Localizer.getInstance().getString("@string/$resetPasswordNew"));
        // The password variation masks input only together with TYPE_CLASS_TEXT.
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        etPasswordRepeat = new EditText(context);
        etPasswordRepeat.setTag(GnLogin.attributes("etResetPasswordRepeat", null, "@string/$resetPasswordRepeat"));
        etPasswordRepeat.setHint(Localizer.getInstance().getString("@string/$resetPasswordRepeat"));
        etPasswordRepeat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        btnReset = new Button(context);
        btnReset.setTag(GnLogin.attributes("btnResetPassword", "@string/$resetPasswordButton", null));
        btnReset.setText(Localizer.getInstance().getString("@string/$resetPasswordButton"));
        btnReset.setOnClickListener(v -> reset());

        addView(tvTitle);
        addView(etPassword, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(etPasswordRepeat, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(btnReset, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param ticketUri the reset link the launcher was started with
     */
    public void setTicket(String ticketUri) {
        String ticketParameter = Uri.parse(ticketUri).getQueryParameter("ticket");
        this.ticket = ticketParameter != null ? ticketParameter : ticketUri;
    }

    private void reset() {
        // Nothing is sent when the first field fails GnLogin's check.
        if (!GnLogin.checkPasswordValidation(etPassword, null)) return;
        // Exact, case-sensitive match of both fields.
        if (!etPasswordRepeat.getText().toString().equals(etPassword.getText().toString())) {
            etPasswordRepeat.setError(Localizer.getInstance().getString("@string/$msgBoxSignUpEmailRepeatValidation"));
            return;
        }
        // Clears an error left by an earlier mismatch.
        etPasswordRepeat.setError(null);
        // Stays disabled until onResetFinished, so repeated taps send one request.
        btnReset.setEnabled(false);
        // Read on the UI thread, before the background task.
        String password = etPassword.getText().toString();

        ObrolioLauncherApplication.getExecutor().execute(() -> {
            boolean done = false;
            try {
                Map<String, String> body = new HashMap<>();
                body.put("ticket", ticket);
                body.put("password", password);
                Request request = new Request.Builder()
                        .url(ApiRequest.create("api/sso/resetPassword").getUrl())
                        .post(RequestBody.create(JSON_MEDIA_TYPE, ObrolioLauncherApplication.objectMapper.writeValueAsString(body)))
                        .build();
                // Closing the response releases the connection.
                try (Response response = ObrolioLauncherApplication.getHttpClient().newCall(request).execute()) {
                    // Only 200 counts as done; any other code, 2xx included, is a failure.
                    done = response.code() == 200;
                    Logger.log(Logger.LogLevel.CONNECTION, TAG, "Password reset: " + response.code());
                }
            } catch (Exception e) {
                // Any exception (network, serialization) counts as a failure.
                Logger.log(Logger.LogLevel.EXCEPTION, TAG, "Password reset failed: " + e.getMessage());
            }
            // Effectively final copy for the lambda.
            boolean resetDone = done;
            uiHandler.post(() -> onResetFinished(resetDone));
        });
    }

    private void onResetFinished(boolean done) {
        // Re-enabled on both outcomes, so a failed reset can be retried.
        btnReset.setEnabled(true);
        if (!done) {
            DialogUtils.showMessage(Localizer.getInstance().getString("@string/$msgBoxPasswordResetFailed"));
            return;
        }
        // Outside a LayoutActivity the ticket is left as it is.
        if (getContext() instanceof LayoutActivity) {
            ((LayoutActivity) getContext()).getSpecialViews().setTicketPwReset(null);
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        DialogUtils.showMessage(Localizer.getInstance().getString("@string/$msgBoxPasswordResetDone"));
    }
}
