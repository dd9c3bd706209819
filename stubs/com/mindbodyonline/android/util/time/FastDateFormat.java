// Stand-in for the app library's date formatter (not available here); hands on to SimpleDateFormat.
package com.mindbodyonline.android.util.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FastDateFormat {
    private final String pattern;

    private FastDateFormat(String pattern) {
        this.pattern = pattern;
    }

    public static FastDateFormat a(String pattern) {
        return new FastDateFormat(pattern);
    }

    public String a(Calendar c) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(c.getTimeZone());
        return f.format(c.getTime());
    }
}
