package com.obrolio.activities;

import static org.junit.Assert.assertEquals;

import com.obrolio.layout.LayoutUtils;
import com.obrolio.widgets.GnEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * setupNfcWidgets: a screen shown again gets its NFC readers back, and those of the other screens
 * no longer read tags; a screen's single reader gets the tag.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldCaptureRulesTest {

    @After
    public void dropScreens() { // the next test's activity registers its own
        LayoutUtils.clearScreens();
    }

    @Test
    public void screenShownAgainReadsTagsAndOtherScreensDoNot() {
        LayoutActivity activity = FieldCaptureTest.openFieldApp();
        GnEditText first = FieldCaptureTest.field(activity, "etNfcFirst");
        GnEditText other = FieldCaptureTest.field(activity, "etNfcOther");

        // first reads, then the other screen shows and other reads, then back shows the fields
        // screen again, whose reader is first.
        first.performClick();
        LaunchFlow.find(activity.getWindow().getDecorView(), "btnOther").performClick();
        other.performClick();
        activity.onBackPressed();
        activity.onNewIntent(FieldCaptureTest.tag("0A0B", null));

        assertEquals("0A0B", first.getText());
        // The reader of the screen left behind gets nothing.
        assertEquals("", other.getText());
    }

    @Test
    public void singleReaderOfAScreenWithoutLoginGetsTheTag() {
        LayoutActivity activity = FieldCaptureTest.openFieldApp();
        GnEditText other = FieldCaptureTest.field(activity, "etNfcOther");

        LaunchFlow.find(activity.getWindow().getDecorView(), "btnOther").performClick();
        other.performClick();
        // The field shows the text of the tag's NDEF record, not the tag id.
        activity.onNewIntent(FieldCaptureTest.tag("0C0D", "single"));

        assertEquals("single", other.getText());
    }
}
