package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box element of layouts.
 */
public class GnCheckBox extends CheckBox {

    public GnCheckBox(Context context) {
        super(context);
    }

    public GnCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
