// Stand-in for the app library's collection helper (not available here).
package com.mindbodyonline.connect.utils;

import java.util.Collection;

public class f {
    public static boolean a(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
