// Stand-in for the sales API's per-item discount model (not available here).
package com.mindbodyonline.android.api.sales.model.pos.cart;

import java.math.BigDecimal;

public class CartItemDiscount {
    private final String cartDiscountItemId;
    private final BigDecimal amount;

    public CartItemDiscount(String cartDiscountItemId, BigDecimal amount) {
        this.cartDiscountItemId = cartDiscountItemId;
        this.amount = amount;
    }

    public String getCartDiscountItemId() { return cartDiscountItemId; }
    public BigDecimal getAmount() { return amount; }
}
