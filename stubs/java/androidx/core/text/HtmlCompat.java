/*
 * Stand-in for androidx.core's HtmlCompat: hands on to android.text.Html.
 */
package androidx.core.text;

import android.text.Html;
import android.text.Spanned;

public final class HtmlCompat {

    private HtmlCompat() {
    }

    public static Spanned fromHtml(String source, int flags) {
        // This always needs API 24; HtmlCompat falls back to the flagless call on older versions.
        return Html.fromHtml(source, flags);
    }
}
