// Stand-in for the sales API's cart package model (not available here).
package com.mindbodyonline.android.api.sales.model.pos.packages;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;

import java.math.BigDecimal;

public class CartPackage {
    private final CatalogPackage catalogPackage;
    private final Pricing pricing = new Pricing();
    private PaymentMethod contractPaymentMethod;

    public CartPackage(CatalogPackage catalogPackage) {
        this.catalogPackage = catalogPackage;
        pricing.autopayPrice = catalogPackage.getContractTemplate().getAutopayPrice();
    }

    public CatalogPackage getCatalogPackage() { return catalogPackage; }
    public Pricing getPricing() { return pricing; }
    public PaymentMethod getContractPaymentMethod() { return contractPaymentMethod; }
    public void setContractPaymentMethod(PaymentMethod m) { contractPaymentMethod = m; }

    public static class Pricing {
        private BigDecimal autopayPrice;

        public BigDecimal getAutopayPrice() { return autopayPrice; }
    }
}
