package com.obrolio.widgets.configuration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obrolio.localization.Localizer;
import com.obrolio.utils.ArrayUtils;

/**
 * Language selector element; shows its text in the current language.
 */
public class GnLanguageChange extends TextView {

    public GnLanguageChange(Context context) {
        super(context);
    }

    public GnLanguageChange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reloads its texts (android:text, android:hint of its tag) after a language change.
     */
    public void onLanguageChange() {
        // The tag keeps the resource keys, not the shown text, so resolving them again gives the
        // new language; a missing key leaves that text as it is.
        String text = ArrayUtils.getValue("android:text", getTag());
        if (text != null) {
            setText(Localizer.getInstance().getString(text));
        }
        String hint = ArrayUtils.getValue("android:hint", getTag());
        if (hint != null) {
            setHint(Localizer.getInstance().getString(hint));
        }
    }
}
