package com.obrolio.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obrolio.localization.Localizer;
import com.obrolio.resources.StartupTasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * LayoutParser: `@+id/x` ids in the id table, the XML attributes as each view's tag, and
 * `@string/` texts resolved through Localizer.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutParserTest {
    /**
     * The gn-prefixed attribute is kept in the tag under its prefix, as "gn:event_onClick".
     */
    private static final String XML = "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
            + "    xmlns:gn=\"http://schemas.vendor.example/gn\" android:orientation=\"vertical\">\n"
            + "    <TextView android:id=\"@+id/title\" android:text=\"@string/$appManagerTitle\"\n"
            + "        gn:event_onClick=\"@+id/screenNext\" />\n"
            + "</LinearLayout>";

    @Test
    public void parsesIdsTagsAndStrings() {
        // Resources are prepared and the Localizer reloaded before parsing, so the @string text
        // can be resolved.
        StartupTasks.getInstance().prepareResources();
        Localizer.getInstance().reload();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutParser<Activity> parser = new LayoutParser<>(activity);

        View root = parser.parse("test.xml", XML);

        Integer id = parser.getParseIds().get("title");
        assertNotNull(id);
        TextView title = root.findViewById(id);
        // The id from the parse table finds the first child, the TextView declared with
        // @+id/title.
        assertSame(((android.view.ViewGroup) root).getChildAt(0), title);
        Map<?, ?> tag = (Map<?, ?>) title.getTag();
        // The tag keeps the raw attribute values, so "@+id/..." and "@string/..." are stored
        // unresolved while the view's text is resolved.
        assertEquals("@+id/title", tag.get("android:id"));
        assertEquals("@string/$appManagerTitle", tag.get("android:text"));
        assertEquals("@+id/screenNext", tag.get("gn:event_onClick"));
        assertEquals("vertical", ((Map<?, ?>) root.getTag()).get("android:orientation"));
        assertEquals("Your apps", title.getText().toString());
    }
}
