/*
 * Stand-in for Material Components' MaterialButton: a platform Button (migrate_to_apk.xml).
 */
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * No Material theming; draws as a plain Button.
 */
public class MaterialButton extends Button {

    public MaterialButton(Context context) {
        super(context);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
