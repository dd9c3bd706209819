// Stand-in for the sales API's cart item model (not available here).
package com.mindbodyonline.android.api.sales.model.pos.cart;

import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;

import java.util.ArrayList;
import java.util.List;

public class CartItem {
    private final CatalogItem item;
    private int quantity = 1;
    private final Long packageId; // the catalog package the item belongs to, if any
    private final Pricing pricing = new Pricing();

    public CartItem(CatalogItem item, Long packageId) {
        this.item = item;
        this.packageId = packageId;
    }

    public CatalogItem getItem() { return item; }
    public int getQuantity() { return quantity; }
    public Long getPackageId() { return packageId; }
    public Pricing getPricing() { return pricing; }

    public static class Pricing {
        private final List<CartItemDiscount> discounts = new ArrayList<>();

        public List<CartItemDiscount> getDiscounts() { return discounts; }
    }
}
