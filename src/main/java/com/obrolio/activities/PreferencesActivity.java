package com.obrolio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.obrolio.localization.Localizer;

import java.util.Set;

/**
 * Settings screen (started with request code 4). The groups of changed settings are left in
 * settingChanges as codes: 401 strings, 402 restart, 403 GPS.
 */
public class PreferencesActivity extends Activity {
    public static SettingChanges settingChanges = new SettingChanges();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(Localizer.getInstance().getString("@string/$preferencesTitle"));
        setContentView(title);
    }

    /**
     * Holder of the changed-setting codes; null when none.
     */
    public static class SettingChanges {
        private Set<Integer> codes;

        public Set<Integer> getCodes() {
            return codes;
        }

        public void setCodes(Set<Integer> codes) {
            this.codes = codes;
        }
    }
}
