package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button element of layouts.
 */
public class GnButton extends Button {

    public GnButton(Context context) {
        super(context);
    }

    public GnButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
