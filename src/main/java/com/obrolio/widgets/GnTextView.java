package com.obrolio.widgets;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text element of layouts.
 */
public class GnTextView extends TextView {

    public GnTextView(Context context) {
        super(context);
    }

    public GnTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Makes the web addresses and e-mail addresses in the text clickable links.
     */
    public void setupWidget() {
        // Only the current text is linked; text set later needs another call.
        Linkify.addLinks(this, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        // Without a link movement method the links don't respond to taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
