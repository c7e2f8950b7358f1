package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image element of layouts.
 */
public class GnImageView extends ImageView {

    public GnImageView(Context context) {
        super(context);
    }

    public GnImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
