package com.obrolio.localization;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.GnDrawable;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppDirectory;
import com.obrolio.io.AppFolders;
import com.obrolio.logging.Logger;
import com.obrolio.utils.DeviceInfo;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Resolves the resources of the apps' folders: `@string/`, `@array/`, `@drawable/` and `@style/`
 * keys, and the layout/ and control/ XML files. The running app (or the one set with setAppId) is
 * asked first, then `$defaultApp`; layout files come from that app only. Strings come from
 * values-&lt;PREF_KEY_LOCALE&gt;/ first, then from values/ (the default locale). Parsed values
 * folders are cached until reload().
 */
public class Localizer {
    private static final String TAG = "Localizer";
    private static final String DEFAULT_APP = "$defaultApp";
    /**
     * The empty extension comes last: a file named exactly as the key is tried after the image
     * extensions.
     */
    private static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ""};

    public static final LocaleCode DEFAULT_LOCALE = new LocaleCode("en");

    private static final Localizer instance = new Localizer();

    /** values folder path -> its parsed files. */
    private final Map<String, Values> cache = new ConcurrentHashMap<>();
    /**
     * Volatile, so an app chosen on one thread is seen by lookups on other threads.
     */
    private volatile String appId;

    public static Localizer getInstance() {
        return instance;
    }

    /**
     * Selects the app whose resources are read first; null means the running app.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Drops the cached values so that the next lookups read the files again.
     */
    public void reload() {
        cache.clear();
        Logger.log(Logger.LogLevel.INFO, TAG, "resources reloaded");
    }

    /**
     * The text of a `@string/name` key (or of a plain name); text that is no known key is returned
     * as is.
     */
    public String getString(String key) {
        String name = stripPrefix(key, "@string/");
        // Locale is the outer loop. So the chosen locale's string in `$defaultApp` beats the
        // running app's values/ string.
        for (String qualifier : qualifiers()) {
            for (ObrolioApp app : apps()) {
                String value = values(app, qualifier).strings.get(name);
                if (value != null) {
                    return value;
                }
            }
        }
        // A missing key is returned whole, including any "@string/" prefix.
        return key;
    }

    /**
     * The text of a key in the given app only; null when it has none.
     */
    public String getString(ObrolioApp app, String key) {
        String name = stripPrefix(key, "@string/");
        for (String qualifier : qualifiers()) {
            String value = values(app, qualifier).strings.get(name);
            if (value != null) {
                return value;
            }
        }
        // Unlike getString(String), this returns null rather than the key.
        return null;
    }

    /**
     * The items of an `@array/name` key; empty when missing.
     */
    public String[] getStringArray(String key) {
        String name = stripPrefix(key, "@array/");
        for (String qualifier : qualifiers()) {
            for (ObrolioApp app : apps()) {
                String[] value = values(app, qualifier).arrays.get(name);
                if (value != null) {
                    return value;
                }
            }
        }
        // A new empty array each call, never null.
        return new String[0];
    }

    /**
     * The image of an `@drawable/name` key in the given app; its bitmap is null when missing.
     */
    public GnDrawable getDrawable(ObrolioApp app, String key) {
        // Never null itself; only the bitmap inside may be null.
        return new GnDrawable(new BitmapDrawable(ObrolioLauncherApplication.getInstance().getResources(), loadBitmap(app, key)));
    }

    /**
     * The image of an `@drawable/name` key in the running app, then in `$defaultApp`.
     */
    public GnDrawable getDrawable(String key) {
        Bitmap bitmap = null;
        for (ObrolioApp app : apps()) {
            bitmap = loadBitmap(app, key);
            if (bitmap != null) {
                break;
            }
        }
        return new GnDrawable(new BitmapDrawable(ObrolioLauncherApplication.getInstance().getResources(), bitmap));
    }

    /**
     * The content of layout/&lt;file&gt; of the running (or selected) app only; null if missing.
     */
    public String readConfig(String file) {
        // apps() always ends with `$defaultApp`. So get(0) is the selected or running app, or
        // `$defaultApp` when neither is set.
        return readFile(AppFolders.INSTANCE.getLayoutFolder(apps().get(0)).getFile(file));
    }

    /**
     * The content of control/&lt;file&gt;; null if missing.
     */
    public String getLayoutXml(String file) {
        return readAppFile(app -> AppFolders.INSTANCE.getControlFolder(app), file);
    }

    /**
     * The content of settings/&lt;file&gt;; null if missing.
     */
    public String readSettings(String file) {
        return readAppFile(app -> AppFolders.INSTANCE.getSettingsFolder(app), file);
    }

    /**
     * The `<style>` of that name in the running app, then in `$defaultApp`; null if missing.
     */
    public GnStyle getStyle(String name) {
        for (ObrolioApp app : apps()) {
            GnStyle style = getStyle(app, name);
            if (style != null) {
                return style;
            }
        }
        return null;
    }

    /**
     * The `<style>` of that name in the given app only; null if missing.
     */
    public GnStyle getStyle(ObrolioApp app, String name) {
        String styleName = stripPrefix(name, "@style/");
        for (String qualifier : qualifiers()) {
            // The first qualifier holding the style wins whole; items are not merged across
            // locales.
            Map<String, String> items = values(app, qualifier).styles.get(styleName);
            if (items != null) {
                return new GnStyle(styleName, items);
            }
        }
        return null;
    }

    /**
     * The values folder qualifiers to look in: the chosen locale's, then the default locale's
     * (null = values/).
     */
    private List<String> qualifiers() {
        // Example: language "de" gives ["de", null]. The default "en" gives [null] only, so
        // values-en/ is never read.
        List<String> qualifiers = new ArrayList<>();
        String code = ObrolioLauncherApplication.getLanguage();
        if (!code.equals(DEFAULT_LOCALE.getCode())) {
            qualifiers.add(code);
        }
        qualifiers.add(null);
        return qualifiers;
    }

    /**
     * The apps to look in: the selected (or running) app, then `$defaultApp`.
     */
    private List<ObrolioApp> apps() {
        List<ObrolioApp> apps = new ArrayList<>();
        String first = appId;
        if (first == null && ObrolioLauncherApplication.getInstance().getCurrentApp() != null) {
            first = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
        }
        // `$defaultApp` is listed only once, even when it is the running app.
        if (first != null && !first.equals(DEFAULT_APP)) {
            apps.add(new ObrolioApp(first));
        }
        apps.add(new ObrolioApp(DEFAULT_APP));
        return apps;
    }

    private Values values(ObrolioApp app, String qualifier) {
        File folder = AppFolders.INSTANCE.getValuesFolder(app, qualifier);
        // A missing folder caches an empty Values, so files added later appear only after
        // reload().
        return cache.computeIfAbsent(folder.getAbsolutePath(), path -> parseFolder(folder));
    }

    private static String stripPrefix(String key, String prefix) {
        return key.startsWith(prefix) ? key.substring(prefix.length()) : key;
    }

    /**
     * Reads every .xml file of a values folder: `<string>`, `<string-array>` and `<style>`.
     */
    private Values parseFolder(File folder) {
        Values values = new Values();
        File[] files = folder.listFiles();
        // listFiles gives null for a missing or unreadable folder, which counts as empty.
        if (files == null) {
            return values;
        }
        for (File file : files) {
            if (!file.getName().endsWith(".xml")) {
                continue;
            }
            try {
                // A file that fails to parse is logged and skipped; entries taken from it before
                // the error stay. A name defined in two files keeps the one read last, and
                // listFiles order is not specified.
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
                NodeList children = root.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    // Only direct children of the root element are read.
                    if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    Element element = (Element) children.item(i);
                    String name = element.getAttribute("name");
                    switch (element.getTagName()) {
                        case "string":
                            // trim runs before unescape, so an escaped "\n" at either end is kept.
                            values.strings.put(name, unescape(element.getTextContent().trim()));
                            break;
                        case "string-array":
                        case "array":
                            // getElementsByTagName also finds item elements nested at any depth.
                            NodeList items = element.getElementsByTagName("item");
                            String[] array = new String[items.getLength()];
                            for (int j = 0; j < items.getLength(); j++) {
                                array[j] = unescape(items.item(j).getTextContent().trim());
                            }
                            values.arrays.put(name, array);
                            break;
                        case "style":
                            Map<String, String> styleItems = new LinkedHashMap<>();
                            NodeList styleNodes = element.getElementsByTagName("item");
                            for (int j = 0; j < styleNodes.getLength(); j++) {
                                Element item = (Element) styleNodes.item(j);
                                // Style item values are trimmed but not unescaped.
                                styleItems.put(item.getAttribute("name"), item.getTextContent().trim());
                            }
                            values.styles.put(name, styleItems);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.EXCEPTION, TAG, "cannot read " + file + ": " + e);
            }
        }
        return values;
    }

    /**
     * Android resource escapes: \' \" \n \t and \\.
     */
    private static String unescape(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // `It\'s` becomes `It's` and `a\\b` becomes `a\b`. Any other escaped character is kept
            // without its backslash. A lone trailing backslash stays.
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                builder.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Looks for the image in drawable-&lt;density&gt;/, then drawable/, as .png, .jpg, .jpeg or
     * without extension.
     */
    private Bitmap loadBitmap(ObrolioApp app, String key) {
        String name = stripPrefix(key, "@drawable/");
        // The density folder is tried before drawable/.
        File[] folders = {
                AppFolders.INSTANCE.getDrawableFolder(app, DeviceInfo.getDensity()),
                AppFolders.INSTANCE.getAppFolder(app).child("drawable")
        };
        for (File folder : folders) {
            for (String extension : IMAGE_EXTENSIONS) {
                File file = new File(folder, name + extension);
                if (file.isFile()) {
                    // A file that exists but cannot be decoded falls through to the next
                    // candidate.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The file in the given folder of the running app, then of `$defaultApp`; null if missing.
     */
    private String readAppFile(Function<ObrolioApp, AppDirectory> folder, String file) {
        for (ObrolioApp app : apps()) {
            String content = readFile(folder.apply(app).getFile(file));
            if (content != null) {
                return content;
            }
        }
        return null;
    }

    private static String readFile(File file) {
        // A missing path or a directory gives null, just as a read error does.
        if (!file.isFile()) {
            return null;
        }
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.log(Logger.LogLevel.EXCEPTION, TAG, "cannot read " + file + ": " + e);
            return null;
        }
    }

    /**
     * The parsed contents of one values folder.
     */
    private static class Values {
        final Map<String, String> strings = new HashMap<>();
        final Map<String, String[]> arrays = new HashMap<>();
        final Map<String, Map<String, String>> styles = new HashMap<>();
    }

    /**
     * A supported language; its code is the PREF_KEY_LOCALE value and the values-&lt;code&gt;
     * qualifier.
     */
    public static class LocaleCode {
        private final String code;

        public LocaleCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
