package com.obrolio.widgets.internal;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: sub-apps on the backend stand-in (stubs/backend/), in the $defaultApp folder layout.
 */
public final class SubApps {
    /**
     * This path is relative to the working folder and must be the same folder BackendServer reads
     * its files from.
     */
    private static final File BACKEND = new File("stubs/backend");

    private SubApps() {
    }

    /** Writes apps/&lt;id&gt;.zip: a first screen showing "&lt;id&gt; first screen" (#tv&lt;id&gt;Title). */
    public static File zip(String id, String version, String minClientVersion) throws IOException {
        // Map.of fixes no iteration order, so the order of the zip's entries may differ between
        // runs.
        Map<String, String> files = Map.of(
                "layout/start.xml", "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\" />",
                "layout/activity.xml", "<RelativeLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " android:id=\"@+id/activityRoot\" android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
                        + "<FragmentViewPager android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
                        + "<LinearLayout android:id=\"@+id/screenHome\" android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
                        + "<TextView android:id=\"@+id/tv" + id + "Title\" android:layout_width=\"match_parent\""
                        + " android:layout_height=\"wrap_content\" android:text=\"" + id + " first screen\" />"
                        + "</LinearLayout></FragmentViewPager></RelativeLayout>",
                "values/strings.xml", "<resources><string name=\"appName\">" + id + "</string></resources>",
                "settings/common.xml", "<resources><string name=\"app_version\">" + version + "</string>"
                        + "<string name=\"min_client_version\">" + minClientVersion + "</string></resources>");
        // An existing archive with the same id is overwritten, and apps/ is created on first use.
        File zip = new File(BACKEND, "apps/" + id + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    /** The app moves to its APK: apk/&lt;id&gt;.json (its store; null: none set) replaces its archive. */
    public static void apk(String id, String store) throws IOException {
        FileUtils.deleteQuietly(new File(BACKEND, "apps/" + id + ".zip"));
        // With a null store the appStoreToUse key is left out entirely.
        FileUtils.writeStringToFile(new File(BACKEND, "apk/" + id + ".json"), "{\"obrolioApplicationId\": \"" + id + "\", "
                + (store == null ? "" : "\"appStoreToUse\": \"" + store + "\", ") + "\"apkName\": \"" + id + "\"}", StandardCharsets.UTF_8);
    }

    /** The APK repository's configuration, apk/configuration.json (its store obrolio); remove("configuration") drops it. */
    public static void repository() throws IOException {
        // The server skips configuration.json when it lists a user's apps.
        FileUtils.writeStringToFile(new File(BACKEND, "apk/configuration.json"),
                "{\"apkRepoUrl\": \"https://sso.vendor.example/\", \"apkRepoAppStoreToUse\": \"obrolio\"}", StandardCharsets.UTF_8);
    }

    public static void remove(String id) {
        // deleteQuietly ignores missing files, so removing an unknown id does nothing.
        FileUtils.deleteQuietly(new File(BACKEND, "apps/" + id + ".zip"));
        FileUtils.deleteQuietly(new File(BACKEND, "apk/" + id + ".json"));
    }
}
