/*
 * Writes each event and its attributes to Logcat as one info line under the "Analytics" tag.
 */
package com.weldaza.fma.util;

import android.util.Log;

import java.util.Arrays;
import java.util.Map;

// Analytics events go to Logcat
public class AnalyticsLogger {

    private static final AnalyticsLogger INSTANCE = new AnalyticsLogger();

    public static AnalyticsLogger getInstance() {
        return INSTANCE;
    }

    public void logEvent(String event, Object[] attributes) {
        // Arrays.toString prints a null array as "null" rather than throwing.
        Log.i("Analytics", event + " " + Arrays.toString(attributes));
    }

    public void logEventAttributes(String event, Map<String, String> attributes) {
        Log.i("Analytics", event + " " + attributes);
    }
}
