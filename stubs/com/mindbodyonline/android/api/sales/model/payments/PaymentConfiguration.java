// Stand-in for the sales API's payment configuration model (not available here).
package com.mindbodyonline.android.api.sales.model.payments;

import java.util.List;

public class PaymentConfiguration {
    private final CreditCardRules creditCardRules = new CreditCardRules();
    private final List<PaymentMethod> paymentMethods;

    public PaymentConfiguration(String[] cardTypesAccepted, List<PaymentMethod> paymentMethods) {
        creditCardRules.creditCardTypesAccepted = cardTypesAccepted;
        this.paymentMethods = paymentMethods;
    }

    public CreditCardRules getCreditCardRules() { return creditCardRules; }
    public List<PaymentMethod> getPaymentMethods() { return paymentMethods; }

    public static class CreditCardRules {
        private String[] creditCardTypesAccepted;

        public String[] getCreditCardTypesAccepted() { return creditCardTypesAccepted; }
    }
}
