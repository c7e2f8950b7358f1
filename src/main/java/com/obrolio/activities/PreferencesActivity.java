package com.obrolio.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppFolders;
import com.obrolio.localization.Localizer;
import com.obrolio.utils.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * Settings screen (started with request code 4) of the preferences that the launcher reads. Each
 * change is stored at once and its group is left in settingChanges as a code: 401 strings
 * (language), 402 restart (develop mode, Wi-Fi only, boot app: read at start), 403 GPS; input
 * automation and automatic crash reports take effect without a code. It ends with RESULT_OK.
 * <p>
 * The views carry XML-style attribute maps as tags (android:id, android:text), like parsed views,
 * so a language change relabels them through LayoutActivity.replaceStringResources.
 */
public class PreferencesActivity extends Activity {
    /**
     * The field is static, so the codes stay after this screen ends. They add up across visits,
     * since record only adds to the set.
     */
    public static SettingChanges settingChanges = new SettingChanges();

    /**
     * The marker id for "no boot app". It is listed first and is the default when nothing is
     * stored.
     */
    private static final String NO_BOOT_APP = "$none";

    private final LinearLayout.LayoutParams rowParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set at once, so every way of leaving, back included, returns RESULT_OK.
        setResult(RESULT_OK);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        GnStyle style = Localizer.getInstance().getStyle("appBackground");
        String background = style == null ? null : style.getAttributeValues().get("android:background");
        // Only a "#" colour is applied. Any other value is ignored.
        if (background != null && background.startsWith("#")) {
            layout.setBackgroundColor(Color.parseColor(background));
        }

        add(new TextView(this), "tvPreferencesTitle", "@string/$preferencesTitle", layout);

        RadioGroup languages = addGroup("tvLanguage", "@string/$preferencesLanguage");
        for (String code : Localizer.getInstance().getStringArray("@array/locale_values")) {
            Locale locale = ObrolioLauncherApplication.toLocale(code);
            // A language is checked when it is the stored one, or the default's code when none is
            // stored.
            addChoice(languages, "rbLanguage_" + code, locale.getDisplayLanguage(locale),
                    code.equals(ObrolioLauncherApplication.getLanguage()), () -> {
                        // The order is store, apply the locale, then relabel, so
                        // replaceStringResources reads the strings in the new language.
                        Preferences.putString("PREF_KEY_LOCALE", code);
                        ObrolioLauncherApplication.applyLocale(code);
                        record(401);
                        LayoutActivity.replaceStringResources(layout);
                    });
        }

        addSwitch("cbDevelopMode", "@string/$preferencesDevelopMode", "PREF_KEY_DEVELOP_MODE", 402);
        addSwitch("cbInputsAutomation", "@string/$preferencesInputsAutomation", "PREF_KEY_INPUTS_AUTOMATION", null);
        addSwitch("cbWifiOnly", "@string/$preferencesWifiOnly", "PREF_KEY_WIFI_ONLY", 402);
        addSwitch("cbAutomaticCrashes", "@string/$preferencesAutomaticCrashes", "PREF_KEY_AUTOMATIC_CRASHES", null);

        RadioGroup bootApps = addGroup("tvBootApp", "@string/$preferencesBootApp");
        List<String> appIds = new ArrayList<>(AppFolders.listAppIds());
        // The none choice comes first, and the stored value falls back to it.
        appIds.add(0, NO_BOOT_APP);
        String bootApp = Preferences.getString("PREF_KEY_BOOT_APP", NO_BOOT_APP);
        for (String appId : appIds) {
            String name = appId.equals(NO_BOOT_APP) ? "@string/$preferencesBootAppNone"
                    : Localizer.getInstance().getString(new ObrolioApp(appId), "@string/appName");
            // The match with the stored id ignores case. An app without an appName string is shown
            // by its id.
            addChoice(bootApps, "rbBootApp_" + appId, name != null ? name : appId, appId.equalsIgnoreCase(bootApp), () -> {
                Preferences.putString("PREF_KEY_BOOT_APP", appId);
                record(402);
            });
        }

        // The time is parsed as a long and the distance as an int. For example, "3000000000" is
        // accepted as a time but rejected as a distance.
        addNumber("etGpsMinTime", "@string/$preferencesGpsMinTime", "PREF_KEY_GPS_MIN_TIME", Long::parseLong);
        addNumber("etGpsMinDistance", "@string/$preferencesGpsMinDistance", "PREF_KEY_GPS_MIN_DISTANCE", Integer::parseInt);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    /**
     * Adds the view to the parent with its tag and its text (a `@string/` key or plain text).
     */
    private <T extends TextView> T add(T view, String id, String text, ViewGroup parent) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("android:id", "@+id/" + id);
        attributes.put("android:text", text);
        view.setTag(attributes);
        view.setText(Localizer.getInstance().getString(text));
        view.setId(View.generateViewId());
        parent.addView(view, rowParams);
        return view;
    }

    /**
     * A labelled group of choices.
     */
    private RadioGroup addGroup(String labelId, String label) {
        add(new TextView(this), labelId, label, layout);
        RadioGroup group = new RadioGroup(this);
        layout.addView(group, rowParams);
        return group;
    }

    /**
     * A choice of the group; onChosen runs when the user checks it.
     */
    private void addChoice(RadioGroup group, String id, String text, boolean checked, Runnable onChosen) {
        RadioButton button = new RadioButton(this);
        // The button is checked before the listener is set, so the initial state runs no action.
        button.setChecked(checked);
        add(button, id, text, group);
        // Only the newly checked button acts. The one that gets unchecked in the group does
        // nothing.
        button.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked) {
                onChosen.run();
            }
        });
    }

    /**
     * An on/off setting; a change records code (none when null).
     */
    private void addSwitch(String id, String text, String key, Integer code) {
        CheckBox checkBox = new CheckBox(this);
        // An unset key shows as off.
        checkBox.setChecked(Preferences.getBoolean(key, false));
        add(checkBox, id, text, layout).setOnCheckedChangeListener((view, isChecked) -> {
            Preferences.putBoolean(key, isChecked);
            record(code);
        });
    }

    /**
     * A GPS setting: a whole number, stored as a string only when parse (as GpsService.init reads
     * it) takes it, else the field shows its error; a change records 403.
     */
    private void addNumber(String id, String label, String key, Function<String, Number> parse) {
        add(new TextView(this), id + "Label", label, layout);
        EditText editText = new EditText(this);
        // The keyboard offers digits, but the text is still checked below.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText(Preferences.getString(key, ""));
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("android:id", "@+id/" + id);
        editText.setTag(attributes);
        layout.addView(editText, rowParams);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                try {
                    parse.apply(value); // throws where GpsService.init could not read it
                    // Only digits are accepted. parse alone takes a sign, as in "-5" or "+5",
                    // which this rejects.
                    if (!value.matches("\\d+")) {
                        throw new NumberFormatException(value);
                    }
                } catch (NumberFormatException e) {
                    // An empty field fails parse too, so clearing it leaves the stored value
                    // unchanged.
                    editText.setError(Localizer.getInstance().getString("@string/$preferencesNumberInvalid"));
                    return;
                }
                editText.setError(null);
                // Text equal to the stored value records nothing, for example when the stored
                // value is retyped.
                if (!value.equals(Preferences.getString(key, null))) {
                    Preferences.putString(key, value);
                    record(403);
                }
            }
        });
    }

    private static void record(Integer code) {
        if (code == null) {
            return;
        }
        // The set is made on the first record. Later codes are added to it, and a repeated code is
        // kept once.
        Set<Integer> codes = settingChanges.getCodes() != null ? settingChanges.getCodes() : new HashSet<>();
        codes.add(code);
        settingChanges.setCodes(codes);
    }

    /**
     * Holder of the changed-setting codes; null when none.
     */
    public static class SettingChanges {
        /**
         * Null until the first record.
         */
        private Set<Integer> codes;

        public Set<Integer> getCodes() {
            return codes;
        }

        public void setCodes(Set<Integer> codes) {
            this.codes = codes;
        }
    }
}
