package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obrolio.services.GpsService;
import com.obrolio.utils.ArrayUtils;

/**
 * Text field element: an EditText two levels down (GnEditText > LinearLayout > EditText), as
 * LayoutActivity.dispatchTouchEvent expects. The tag attribute gn:event_onFocusLost marks a
 * field that acts when it loses focus.
 */
public class GnEditText extends LinearLayout {

    private final EditText editText;

    public GnEditText(Context context) {
        this(context, null);
    }

    public GnEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout container = new LinearLayout(context);
        editText = new EditText(context);
        container.addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getEditText() {
        return editText;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public boolean isActionSetOnFocusLost() {
        return ArrayUtils.hasKey("gn:event_onFocusLost", getTag());
    }

    /**
     * The GPS service that fills this field, or null (plain fields have none).
     */
    public GpsService getGpsServiceLauncher() {
        return null;
    }
}
