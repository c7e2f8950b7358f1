package com.obrolio.utils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Date formatting and the locales behind the PREF_KEY_LOCALE codes ("eg" is Arabic).
 */
public class DateUtils {

    /** PREF_KEY_LOCALE code -> Locale. */
    public static final Map<String, Locale> LOCALES;

    static {
        Map<String, Locale> locales = new HashMap<>();
        locales.put("en", Locale.ENGLISH);
        locales.put("de", Locale.GERMAN);
        // "eg" is not a language code. It stands for Arabic in Egypt, so look-ups take the
        // preference code, not Locale.getLanguage().
        locales.put("eg", new Locale("ar", "EG"));
        locales.put("fr", Locale.FRENCH);
        locales.put("it", Locale.ITALIAN);
        locales.put("es", new Locale("es"));
        locales.put("nl", new Locale("nl"));
        locales.put("pl", new Locale("pl"));
        locales.put("pt", new Locale("pt"));
        locales.put("ru", new Locale("ru"));
        locales.put("tr", new Locale("tr"));
        // Read-only: a put on LOCALES throws UnsupportedOperationException.
        LOCALES = Collections.unmodifiableMap(locales);
    }

    /**
     * A null locale or time zone means the default one.
     */
    public static String format(long millis, String pattern, Locale locale, TimeZone timeZone) {
        // Each call creates its own SimpleDateFormat, since one instance must not be shared across
        // threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale != null ? locale : Locale.getDefault());
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(new Date(millis));
    }

    /**
     * The default time zone with its current offset, e.g. "Europe/Berlin (GMT+01:00)".
     */
    public static String getTimeZoneInfo() {
        TimeZone timeZone = TimeZone.getDefault();
        // The offset includes any daylight saving now in effect. Example: -12600000 ms is -210
        // minutes, shown as "GMT-03:30".
        int offsetMinutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        int absMinutes = Math.abs(offsetMinutes);
        // Locale.US keeps ASCII digits whatever the default locale.
        return String.format(Locale.US, "%s (GMT%s%02d:%02d)", timeZone.getID(),
                offsetMinutes < 0 ? "-" : "+", absMinutes / 60, absMinutes % 60);
    }
}
