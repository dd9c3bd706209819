/*
 * Checks how PaymentAmount splits a total of 100 over two cards, a gift card with balance 30 and
 * account credit with balance 80. JUnit builds a new instance for each test, so every test starts
 * from an empty PaymentAmount.
 */
package com.weldaza.fma.util;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/** The amounts per payment method that the checkout screen sends to the cart. */
public class PaymentAmountTest {

    private final PaymentAmount amount = new PaymentAmount(new BigDecimal("100"));
    /**
     * The cards have no balance; only the balance methods need one.
     */
    private final PaymentMethod visa = method("CC-1", "CreditCard", null), master = method("CC-2", "CreditCard", null);
    private final PaymentMethod gift = method("GC-1", "GiftCard", "30"), credit = method("AC-1", "AccountCredit", "80");

    @Test
    public void usePaymentMethodGivesEachMethodWhatIsStillDue() {
        amount.usePaymentMethod(visa);
        assertAmounts("100", null, null, null);
        amount.usePaymentMethod(gift); // capped at its balance; the card keeps the rest
        assertAmounts("70", null, "30", null);
        amount.usePaymentMethod(credit); // capped at what is left
        assertAmounts("0", null, "30", "70");
        amount.usePaymentMethod(master); // replaces the other card
        assertAmounts(null, "0", "30", "70");
    }

    @Test
    public void prepareForUpdateMakesTheAmountsAddUpToTheTotal() {
        // Insertion order is visa, gift, master, credit; visa is the first card, so it takes what
        // is left: gift is capped at 30, master is zeroed, credit stays 50, and visa gets 100 − 30
        // − 50 = 20.
        amount.setAmount(visa, new BigDecimal("1"));
        amount.setAmount(gift, new BigDecimal("60"));
        amount.setAmount(master, new BigDecimal("9"));
        amount.setAmount(credit, new BigDecimal("50"));
        amount.prepareForUpdate();
        assertAmounts("20", "0", "30", "50");
        assertEquals(0, amount.getAppliedAmount().compareTo(amount.getTotal()));
    }

    private void assertAmounts(String visaAmount, String masterAmount, String giftAmount, String creditAmount) {
        String[] expected = {visaAmount, masterAmount, giftAmount, creditAmount};
        PaymentMethod[] methods = {visa, master, gift, credit};
        for (int i = 0; i < methods.length; i++) {
            BigDecimal actual = amount.getAmountFor(methods[i]);
            // stripTrailingZeros lets 70.00 compare as "70"; a method with no entry compares as
            // null, as visa does after master replaces it.
            assertEquals(methods[i].getUniqueIdentifier(), expected[i], actual == null ? null : actual.stripTrailingZeros().toPlainString());
        }
    }

    private static PaymentMethod method(String id, String type, String balance) {
        PaymentMethod m = new PaymentMethod();
        m.setUniqueIdentifier(id);
        m.setType(type);
        m.setBalance(balance == null ? null : new BigDecimal(balance));
        return m;
    }
}
