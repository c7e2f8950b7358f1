package com.obrolio.services.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.enaikoon.ag.storage.api.forms.AgUserAndroid;
import com.enaikoon.inviu.ag.user.UserDeviceNetworkHistory;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.logging.Logger;
import com.obrolio.services.UserApi;
import com.obrolio.services.callbacks.TaskCompletionListener;
import com.obrolio.widgets.GnLogin;

/**
 * Fetches the backend user from the given URL with the SSO ticket and hands it to
 * LayoutActivity.setAgUser. The listener, when given, gets a Bundle with the request code under
 * "requestCode" and whether a user came back under "userFetched".
 */
public class UserFetchTask extends AsyncTask<String, Void, AgUserAndroid> {
    private static final String TAG = UserFetchTask.class.getName();

    private final TaskCompletionListener listener;
    private final int requestCode;
    private final String ticket;

    public UserFetchTask(TaskCompletionListener listener, int requestCode, String ticket) {
        this.listener = listener;
        this.requestCode = requestCode;
        this.ticket = ticket;
    }

    @Override
    protected AgUserAndroid doInBackground(String... urls) {
        // urls[0] is the user URL; the body is a newly created UserDeviceNetworkHistory.
        return UserApi.fetchUser(urls[0], new UserDeviceNetworkHistory(), ticket);
    }

    @Override
    protected void onPostExecute(AgUserAndroid user) {
        // Without a LayoutActivity the fetched user is dropped, GnLogin.loggedInUser included, yet
        // the listener still gets userFetched true.
        if (user != null && LayoutActivity.instance != null) {
            Logger.log(Logger.LogLevel.CONNECTION, TAG, "User fetched: " + user.getUserName());
            GnLogin.loggedInUser = user;
            LayoutActivity.instance.setAgUser(user);
        }
        // The listener is called after success and after failure alike.
        if (listener != null) {
            Bundle result = new Bundle();
            result.putInt("requestCode", requestCode);
            result.putBoolean("userFetched", user != null);
            listener.processFinish(result);
        }
    }
}
