package com.obrolio.localization;

import static org.junit.Assert.assertEquals;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.io.AppFolders;
import com.obrolio.resources.StartupTasks;
import com.obrolio.utils.Preferences;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Localizer's lookup order: the running app, then `$defaultApp`; values-&lt;locale&gt;/, then
 * values/.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalizerTest {
    private static final String SUB_APP = "com.example.sub";

    @Before
    public void setUp() throws Exception {
        StartupTasks.getInstance().prepareResources();
        File app = AppFolders.getAppsFolder().child(SUB_APP);
        writeStrings(new File(app, "values/strings.xml"), "$subTitle", "Sub title", "$subOnlyDefault", "Sub default");
        // The sub-app's values-de defines $signUpEmail but its values/ does not, so the locale
        // folder is the only source.
        writeStrings(new File(app, "values-de/strings.xml"), "$subTitle", "Sub-Titel", "$signUpEmail", "Sub E-Mail");
        ObrolioLauncherApplication.getInstance().setCurrentApp(new ObrolioApp(SUB_APP));
        // The current app and the locale are set before reload, so the shared Localizer picks them
        // up.
        Preferences.putString("PREF_KEY_LOCALE", "de");
        Localizer.getInstance().setAppId(null);
        Localizer.getInstance().reload();
    }

    @Test
    public void runningAppComesBeforeDefaultApp() {
        assertEquals("Sub E-Mail", Localizer.getInstance().getString("@string/$signUpEmail"));
        // $appManagerTitle is not in the sub-app, so it falls back to $defaultApp's German value.
        assertEquals("Deine Apps", Localizer.getInstance().getString("@string/$appManagerTitle"));
    }

    @Test
    public void localeValuesComeBeforeDefaultValues() {
        assertEquals("Sub-Titel", Localizer.getInstance().getString("@string/$subTitle"));
        // values-de lacks $subOnlyDefault, so the sub-app's values/ is used.
        assertEquals("Sub default", Localizer.getInstance().getString("@string/$subOnlyDefault"));
        // Only the default app defines this name.
        assertEquals("https://www.vendor.example/", Localizer.getInstance().getString("@string/$imgSignUpObrolioSite"));
    }

    private static void writeStrings(File file, String... namesAndValues) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // The arguments are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last i + 1.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            xml.append("    <string name=\"").append(namesAndValues[i]).append("\">")
                    .append(namesAndValues[i + 1]).append("</string>\n");
        }
        FileUtils.writeStringToFile(file, xml.append("</resources>\n").toString(), StandardCharsets.UTF_8);
    }
}
