/*
 * Stand-in for androidx.appcompat's AppCompatActivity: a FragmentActivity whose support action bar
 * is the platform action bar (StartActivity and MigrateToApkActivity only hide it).
 */
package androidx.appcompat.app;

import android.app.ActionBar;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    /**
     * Null when the window has no action bar (e.g. after FEATURE_NO_TITLE).
     */
    public ActionBar getSupportActionBar() {
        // This returns the platform action bar, whereas AppCompat returns its own ActionBar type.
        return getActionBar();
    }
}
