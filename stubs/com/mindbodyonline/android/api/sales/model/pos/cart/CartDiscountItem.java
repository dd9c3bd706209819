// Stand-in for the sales API's cart discount model (not available here).
package com.mindbodyonline.android.api.sales.model.pos.cart;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class CartDiscountItem {
    private final String id;
    private final CatalogDiscountItem catalogDiscountItem;

    public CartDiscountItem(String id, CatalogDiscountItem catalogDiscountItem) {
        this.id = id;
        this.catalogDiscountItem = catalogDiscountItem;
    }

    public String getId() { return id; }
    public CatalogDiscountItem getCatalogDiscountItem() { return catalogDiscountItem; }

    // A discount of the catalog: percent off each item, or an amount off the cart
    public static class CatalogDiscountItem {
        private BigDecimal percent, amount;
        private final Map<String, String> properties = new HashMap<>();

        public BigDecimal getPercent() { return percent; }
        public BigDecimal getAmount() { return amount; }
        public Map<String, String> getProperties() { return properties; }
    }
}
