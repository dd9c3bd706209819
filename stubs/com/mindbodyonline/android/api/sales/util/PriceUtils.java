// Stand-in for the sales API's price helper (not available here).
package com.mindbodyonline.android.api.sales.util;

import java.math.BigDecimal;

public class PriceUtils {
    public static double toAmount(BigDecimal price) {
        return price.doubleValue();
    }
}
