// Stand-in for the sales API's card-number rules (not available here).
package com.mindbodyonline.android.api.sales.b;

public class b_2 {
    private static final String[] NAMES = {null, "Visa", "MasterCard", "American Express", "Discover", "Diners Club"};
    private static final String[] PREFIXES = {"", "4", "5[1-5]|222[1-9]|22[3-9]\\d|2[3-6]\\d\\d|27[01]\\d|2720",
            "3[47]", "6011|65", "3[68]|30[0-5]"};
    private static final String[] LENGTHS = {"", "13|16|19", "16", "15", "16", "14"};

    // Card type code by number prefix (fullLength: the number must also have that type's length), 0 when unknown
    public static int a(String number, boolean fullLength) {
        for (int t = 1; t < NAMES.length; t++) {
            if (number.matches("(" + PREFIXES[t] + ")\\d*")
                    && (!fullLength || String.valueOf(number.length()).matches(LENGTHS[t]))) return t;
        }
        return 0;
    }

    public static String b(String number, boolean fullLength) {
        return NAMES[a(number, fullLength)];
    }

    // Luhn check
    public static boolean b(String number) {
        if (!number.matches("\\d+")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }
}
