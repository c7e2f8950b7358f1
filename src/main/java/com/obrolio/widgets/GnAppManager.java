package com.obrolio.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.enaikoon.ag.storage.api.forms.AgAppAndroid;
import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.inviu.ag.user.UserDeviceNetworkHistory;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.layout.LayoutParser;
import com.obrolio.services.UserApi;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.internal.GnAppManagerAdapter;

import java.util.List;

/**
 * App manager widget: a list of the user's apps (rows from control/widget_appmanager_row.xml, see
 * GnAppManagerAdapter) to install, open and uninstall. While shown, user checks run every
 * CHECK_INTERVAL_MS: the user is fetched again with the SSO ticket (the activity's user when there
 * is no ticket or the fetch fails; a fetched user also goes to StorageManager.setUser) and the list
 * follows its applications and their installed state.
 */
public class GnAppManager extends LinearLayout {
    private static final long CHECK_INTERVAL_MS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable userCheck = this::checkUser;
    private ListView listView;
    private GnAppManagerAdapter adapter;
    private boolean checking;

    public GnAppManager(Context context) {
        super(context);
        init(context);
    }

    public GnAppManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        listView = new ListView(context);
        adapter = new GnAppManagerAdapter(context, new LayoutParser((LayoutActivity) context), this, 0);
        listView.setAdapter(adapter);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startContinuousUserChecks(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopContinuousUserChecks();
        super.onDetachedFromWindow();
    }

    /**
     * Starts the user checks now and then every CHECK_INTERVAL_MS.
     * @param view the app manager view (this widget)
     */
    public void startContinuousUserChecks(View view) {
        checking = true;
        handler.removeCallbacks(userCheck);
        handler.post(userCheck);
    }

    public void stopContinuousUserChecks() {
        checking = false;
        handler.removeCallbacks(userCheck);
    }

    private void checkUser() {
        LayoutActivity activity = (LayoutActivity) getContext();
        String ticket = activity.getSsoUser().getTicket();
        ObrolioLauncherApplication.getExecutor().execute(() -> {
            AgUserAndroid user = null;
            if (ticket != null && !ticket.equals("")) {
                user = UserApi.fetchUser(GnLogin.userRequestUrl(), new UserDeviceNetworkHistory(), ticket);
            }
            if (user != null) {
                StorageManager.setUser(user);
            }
            AgUserAndroid checkedUser = user != null ? user : activity.agUser;
            handler.post(() -> {
                if (checkedUser != null && checkedUser.getApplications() != null) {
                    showApps(checkedUser.getApplications());
                }
                if (checking) {
                    handler.removeCallbacks(userCheck);
                    handler.postDelayed(userCheck, CHECK_INTERVAL_MS);
                }
            });
        });
    }

    private void showApps(List<AgAppAndroid> onlineApps) {
        adapter.clearRemovedApps(onlineApps);
        for (AgAppAndroid onlineApp : onlineApps) {
            AgAppAndroid shownApp = adapter.getApp(onlineApp.getName());
            if (shownApp == null) {
                adapter.addApp(onlineApp);
            } else {
                // The row follows the user's current entry (e.g. a zip app that became an APK).
                adapter.getAllApps().set(adapter.getAllApps().indexOf(shownApp), onlineApp);
            }
        }
        // Rows in install or uninstall progress keep their state until that job ends.
        for (AgAppAndroid app : adapter.getAllApps()) {
            if (GnAppManagerAdapter.hmAppState.get(app.getName()) == null) {
                app.setIsInstalled(GnAppManagerAdapter.checkIfAppInstalled(getContext(), app));
            }
        }
        adapter.sortApps();
    }
}
