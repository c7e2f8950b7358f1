/*
 * Stand-in for Material Components' MaterialTextView: a platform TextView (migrate_to_apk.xml).
 */
package com.google.android.material.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * No Material theming; behaves as a plain TextView.
 */
public class MaterialTextView extends TextView {

    public MaterialTextView(Context context) {
        super(context);
    }

    public MaterialTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
