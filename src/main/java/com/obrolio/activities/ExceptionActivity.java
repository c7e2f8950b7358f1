package com.obrolio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.logging.Logger;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.BugReportHandler;

/**
 * Crash screen, started by BugReportHandler in a fresh process: shows the stack trace, queues the
 * bug report for EmailService and restarts the launcher with the app that was running.
 */
public class ExceptionActivity extends Activity {

    private static final String TAG = ExceptionActivity.class.getName();

    private String stackTraceHtml;
    private String appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StorageManager.attach(this);

        stackTraceHtml = getIntent().getStringExtra("bugReportStackTrace");
        appId = getIntent().getStringExtra("beforeCrashObrolioAppId");
        // A fresh process has no current app, so the one named by the crash intent is set again.
        // An app that is already set is kept.
        if (ObrolioLauncherApplication.getInstance().getCurrentApp() == null && appId != null) {
            ObrolioLauncherApplication.getInstance().setCurrentApp(new ObrolioApp(appId));
        }
        Logger.log(Logger.LogLevel.ACTIVITY, TAG, "onCreate()");

        TextView title = new TextView(this);
        title.setText("The launcher stopped because of an error.");
        TextView report = new TextView(this);
        // The log text is shown here. The HTML stack trace is kept only for the report.
        report.setText(getIntent().getStringExtra("bugReportLogCat"));
        report.setTextIsSelectable(true);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(report);

        Button sendButton = new Button(this);
        sendButton.setText("Send report and restart");
        sendButton.setId(R.id.btnSendReportAndRestart);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReportAndRestart();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // This is 16 dp in pixels. At density 2.0 it is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(title);
        layout.addView(sendButton);
        // Height 0 with weight 1 makes the log take the space left under the title and button,
        // where it scrolls.
        layout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
    }

    /**
     * Queues the report (EmailService sends it) and starts the launcher again.
     */
    private void sendReportAndRestart() {
        // A failure to queue is only logged. The restart below runs either way.
        try {
            BugReportHandler.saveBugReport("Crash report: " + appId, stackTraceHtml);
            ObrolioLauncherApplication.startEmailService(this);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "bug report not queued: " + e);
        }
        Intent intent = new Intent(this, StartActivity.class);
        // The crashed app's id goes to StartActivity. It is null when the crash intent had none.
        intent.putExtra(Intent.EXTRA_TEXT, appId);
        // NEW_TASK with CLEAR_TASK drops this crash screen's task and starts the launcher in a
        // fresh one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
