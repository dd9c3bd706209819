/*
 * Keeps an amount per payment method against a fixed total, in a LinkedHashMap whose insertion
 * order decides which card and which balance method come first. A screen seeds it from a cart's
 * payments or starts it empty, then calls usePaymentMethod as the user picks methods.
 * prepareForUpdate forces the amounts to add up to the total, and getPayments turns the map back
 * into method copies that carry their amounts.
 */
package com.weldaza.fma.util;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The amount put on each payment method against the total
public class PaymentAmount {
    private final BigDecimal total;
    /**
     * Insertion order matters here; setAmount removes before it puts, so a method whose amount
     * changes moves to the end.
     */
    private final LinkedHashMap<PaymentMethod, BigDecimal> amounts = new LinkedHashMap<>();

    public PaymentAmount(BigDecimal total) { this.total = total; }

    public PaymentAmount(Cart cart) { this(cart.getTotals().getTotal(), cart.getPayments()); }

    // Payments are method copies carrying their amount
    PaymentAmount(BigDecimal total, List<PaymentMethod> payments) {
        this(total);
        // A later payment equal to an earlier one overwrites the amount but keeps the earlier
        // position.
        for (PaymentMethod p : payments) amounts.put(p, p.getAmount());
    }

    public BigDecimal getTotal() { return total; }

    public void setAmount(PaymentMethod method, BigDecimal amount) {
        amounts.remove(method);
        amounts.put(method, amount);
    }

    /**
     * Returns null for a null method and for one with no entry; a method set to zero still returns
     * zero.
     */
    public BigDecimal getAmountFor(PaymentMethod method) { return method == null ? null : amounts.get(method); }

    public boolean isEmpty() { return amounts.isEmpty(); }

    public void remove(PaymentMethod method) { amounts.remove(method); }

    public List<PaymentMethod> getPayments() {
        List<PaymentMethod> list = new ArrayList<>();
        for (Map.Entry<PaymentMethod, BigDecimal> e : amounts.entrySet()) list.add(e.getKey().copy(e.getValue()));
        return list;
    }

    public List<PaymentMethod> getAppliedPaymentMethods() { return applied(false); }

    // The credit cards among the applied methods
    public List<PaymentMethod> getSelectedPaymentMethods() { return applied(true); }

    private List<PaymentMethod> applied(boolean creditCardsOnly) {
        List<PaymentMethod> list = new ArrayList<>();
        for (Map.Entry<PaymentMethod, BigDecimal> e : amounts.entrySet()) {
            // Zero and negative amounts stay in the map but are not reported as applied.
            if (e.getValue().signum() > 0 && (!creditCardsOnly || e.getKey().isCreditCard())) list.add(e.getKey());
        }
        return list;
    }

    public BigDecimal getAppliedAmount() {
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal a : amounts.values()) sum = sum.add(a);
        return sum;
    }

    // Sum on the balance methods (gift cards, account credit) other than 'except'
    private BigDecimal balances(PaymentMethod except) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<PaymentMethod, BigDecimal> e : amounts.entrySet()) {
            if (!e.getKey().isCreditCard() && !e.getKey().equals(except)) sum = sum.add(e.getValue());
        }
        return sum;
    }

    // Gives the method what is still due: a card replaces any other card; a balance method takes what its balance allows
    public void usePaymentMethod(PaymentMethod method) {
        if (method.isCreditCard()) {
            for (Iterator<PaymentMethod> it = amounts.keySet().iterator(); it.hasNext(); ) {
                if (it.next().isCreditCard()) it.remove();
            }
            // Every card, this one included, is removed first, so the card is re-added at the end
            // with the total minus all balance amounts, floored at zero: a total of 100 with a 30
            // gift card gives the card 70.
            setAmount(method, total.subtract(balances(null)).max(BigDecimal.ZERO));
        } else {
            setAmount(method, method.getBalance().min(total.subtract(balances(method))).max(BigDecimal.ZERO));
            // Cards are only lowered here, never raised: with total 100, gift card 30 and credit
            // 70 the room is 0, so the card drops to 0.
            BigDecimal room = total.subtract(balances(null)).max(BigDecimal.ZERO);
            for (Map.Entry<PaymentMethod, BigDecimal> e : amounts.entrySet()) {
                if (e.getKey().isCreditCard()) e.setValue(e.getValue().min(room));
            }
        }
    }

    // Caps balance methods at their balance and the total; the first card gets the rest so the sum is the total
    public void prepareForUpdate() {
        BigDecimal left = total;
        PaymentMethod card = null;
        for (Map.Entry<PaymentMethod, BigDecimal> e : amounts.entrySet()) {
            PaymentMethod m = e.getKey();
            if (m.isCreditCard()) {
                if (card == null) card = m;
                else e.setValue(BigDecimal.ZERO);
            } else {
                e.setValue(e.getValue().min(m.getBalance()).min(left).max(BigDecimal.ZERO));
                left = left.subtract(e.getValue());
            }
        }
        // Putting an existing key keeps its position; later cards were zeroed above, so the first
        // card carries everything the balances left.
        if (card != null) amounts.put(card, left.max(BigDecimal.ZERO));
    }
}
