/*
 * Carries one locale, read through the static getLocale, which throws on null settings.
 */
package com.weldaza.fma.model;

import java.util.Locale;

public class LocationMBOSettings {

    private final Locale locale;

    public LocationMBOSettings(Locale locale) {
        this.locale = locale;
    }

    public static Locale getLocale(LocationMBOSettings settings) {
        return settings.locale;
    }
}
