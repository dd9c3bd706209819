/*
 * Parses a decimal int and gives 0 for null, for text like "12a" or for values past the int range,
 * so a real "0" looks the same as bad input.
 */
package com.weldaza.fma.util;

public class NumberUtils {

    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
