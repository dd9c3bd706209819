// Stand-in for the sales API's cart model (not available here).
package com.mindbodyonline.android.api.sales.model.pos.cart;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Cart {
    private CartItem[] items = {};
    private final List<CartDiscountItem> discountItems = new ArrayList<>();
    private final List<PaymentMethod> payments = new ArrayList<>();
    private CartPackage cartPackage;
    private Totals totals;
    private BigDecimal totalAppliedGiftCardBalance;

    public CartItem[] getItems() { return items; }
    public void setItems(CartItem[] items) { this.items = items; }
    public List<CartDiscountItem> getDiscountItems() { return discountItems; }
    public List<PaymentMethod> getPayments() { return payments; }
    public CartPackage getCartPackage() { return cartPackage; }
    public void setCartPackage(CartPackage cartPackage) { this.cartPackage = cartPackage; }
    public Totals getTotals() { return totals; }
    public BigDecimal getTotalAppliedGiftCardBalance() { return totalAppliedGiftCardBalance; }

    public void setTotals(Totals totals, BigDecimal totalAppliedGiftCardBalance) {
        this.totals = totals;
        this.totalAppliedGiftCardBalance = totalAppliedGiftCardBalance;
    }

    public static class Totals {
        private final BigDecimal sub, discount, tax, total;

        public Totals(BigDecimal sub, BigDecimal discount, BigDecimal tax, BigDecimal total) {
            this.sub = sub;
            this.discount = discount;
            this.tax = tax;
            this.total = total;
        }

        public BigDecimal getSub() { return sub; }
        public BigDecimal getDiscount() { return discount; }
        public BigDecimal getTax() { return tax; }
        public BigDecimal getTotal() { return total; }
    }
}
