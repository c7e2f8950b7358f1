package com.obrolio.layout;

import com.obrolio.widgets.GnAppManager;
import com.obrolio.widgets.GnButton;
import com.obrolio.widgets.GnCaptureSignature;
import com.obrolio.widgets.GnCheckBox;
import com.obrolio.widgets.GnDatePicker;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnImageView;
import com.obrolio.widgets.GnLogin;
import com.obrolio.widgets.GnMediaAction;
import com.obrolio.widgets.GnNfcEmulator;
import com.obrolio.widgets.GnQrEmulator;
import com.obrolio.widgets.GnTextView;
import com.obrolio.widgets.configuration.GnLanguageChange;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the layout element names of the Gn* widgets with their classes. LayoutParser
 * creates them through their (Context) constructor.
 */
public class LayoutInitializer {

    /**
     * Element name exactly as written in the layout XML, mapped to its widget class. Filled once
     * and never cleared.
     */
    private static final Map<String, Class<?>> widgets = new HashMap<>();

    /**
     * Safe to call any number of times: only the first call fills the map. The lock stops two
     * first callers from filling it together or reading it half filled.
     */
    public static synchronized void init() {
        if (!widgets.isEmpty()) {
            return;
        }
        widgets.put("GnButton", GnButton.class);
        widgets.put("GnCheckBox", GnCheckBox.class);
        widgets.put("GnDatePicker", GnDatePicker.class);
        widgets.put("GnEditText", GnEditText.class);
        widgets.put("GnImageView", GnImageView.class);
        widgets.put("GnTextView", GnTextView.class);
        widgets.put("GnLanguageChange", GnLanguageChange.class);
        widgets.put("GnLogin", GnLogin.class);
        widgets.put("GnAppManager", GnAppManager.class);
        widgets.put("GnCaptureSignature", GnCaptureSignature.class);
        widgets.put("GnMediaAction", GnMediaAction.class);
        widgets.put("GnNfcEmulator", GnNfcEmulator.class);
        widgets.put("GnQrEmulator", GnQrEmulator.class);
    }

    /**
     * The widget class of an element name, or null; called by LayoutParser.
     */
    static synchronized Class<?> getWidgetClass(String name) {
        // Lets lookups work even when no LayoutParser constructor has run yet. The lock is
        // reentrant, so calling init() while holding it is fine.
        init();
        return widgets.get(name);
    }
}
