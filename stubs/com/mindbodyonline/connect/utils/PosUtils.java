// Stand-in for the app library's point-of-sale helpers (not available here).
package com.mindbodyonline.connect.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;

import com.android.volley.ServerError;
import com.mindbodyonline.android.api.sales.a_2;
import com.mindbodyonline.android.api.sales.model.payments.*;
import com.mindbodyonline.android.api.sales.model.pos.cart.*;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.util.TaskCallback;
import com.mindbodyonline.domain.pos.util.CartItemUtil;
import com.weldaza.fma.util.PaymentAmount;
import com.weldaza.points6.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.*;

public class PosUtils {

    public static NumberFormat getCurrencyFormat() { return NumberFormat.getCurrencyInstance(Locale.US); }

    public static boolean shouldFinishCheckout(Cart cart) { return cart != null && cart.getItems().length == 0; }

    public static CartDiscountItem getPromoCodeDiscountItem(Cart cart) {
        for (CartDiscountItem d : cart.getDiscountItems()) {
            if (d.getCatalogDiscountItem().getProperties().get("PromoCode") != null) return d;
        }
        return null;
    }

    public static List<PaymentMethod> getGiftCards(List<PaymentMethod> methods) {
        return getPaymentMethodsOfType(methods, "GiftCard");
    }

    public static BigDecimal getBalanceOfType(List<PaymentMethod> methods, String type) {
        BigDecimal sum = BigDecimal.ZERO;
        for (PaymentMethod m : getPaymentMethodsOfType(methods, type)) sum = sum.add(m.getBalance());
        return sum;
    }

    public static PaymentMethod getAccountBalance(List<PaymentMethod> methods) {
        List<PaymentMethod> list = getPaymentMethodsOfType(methods, "AccountCredit");
        return list.isEmpty() ? null : list.get(0);
    }

    // "n payment methods leave X unpaid"
    public static String getPaymentErrorMessage(Context context, PaymentAmount amount, @PluralsRes int pluralsRes) {
        int n = amount.getAppliedPaymentMethods().size();
        return context.getResources().getQuantityString(pluralsRes, n, n,
                getCurrencyFormat().format(amount.getTotal().subtract(amount.getAppliedAmount())));
    }

    public static String getCardType(PaymentMethod method) { return method.getCardType(); }

    public static Drawable getCardIcon(String cardType, Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_credit_card);
    }

    public static List<PaymentMethod> getPaymentMethodsOfType(List<PaymentMethod> methods, String type) {
        List<PaymentMethod> list = new ArrayList<>();
        for (PaymentMethod m : methods) if (type.equals(m.getType())) list.add(m);
        return list;
    }

    // Sum of the cart's payments of the other types (excludeType) or of the type (!excludeType): with
    // ("CreditCard", true) the gift cards and account credit, so total minus it is what the card pays
    public static BigDecimal getAppliedAmount(Cart cart, String type, boolean excludeType) {
        BigDecimal sum = BigDecimal.ZERO;
        for (PaymentMethod p : cart.getPayments()) if (type.equals(p.getType()) != excludeType) sum = sum.add(p.getAmount());
        return sum;
    }

    private static BigDecimal paid(Cart cart) { return getAppliedAmount(cart, "", true); }

    public static boolean requiresContractPaymentMethod(Cart cart) {
        CartPackage p = cart.getCartPackage();
        return p != null && p.getPricing().getAutopayPrice().signum() > 0;
    }

    @StringRes
    public static int getTodaysTotalMessage(Cart cart) {
        return CartItemUtil.hasOneTimeItems(cart, cart.getCartPackage())
                ? R.string.todays_total_one_time_items_message : R.string.todays_total_message;
    }

    // Stores the payments and the cart package's contract card; answers whether an amount is still due
    public static void applyPaymentsToCart(Cart cart, List<PaymentMethod> payments, int siteId, TaskCallback<Boolean> callback) {
        a_2.setPayments(siteId, cart, payments,
                c -> callback.onTaskComplete(paid(c).compareTo(c.getTotals().getTotal()) < 0),
                error -> callback.onTaskComplete(true));
    }

    public static PaymentMethod findPaymentMethod(PaymentConfiguration configuration, List<PaymentMethod> methods, String id) {
        for (PaymentMethod m : methods) if (m.getUniqueIdentifier().equals(id)) return m;
        return null;
    }

    public static CartPackage getCartPackage(Cart cart) { return cart.getCartPackage(); }

    // Payments do not pass the total, and meet it when a credit card is among them
    public static boolean isPaymentsSynced(Cart cart) {
        int c = paid(cart).compareTo(cart.getTotals().getTotal());
        return c == 0 || c < 0 && getPaymentMethodsOfType(cart.getPayments(), "CreditCard").isEmpty();
    }

    // 0 ready, 1 payments do not cover the total, 4 amount due and no payment, 6 contract needs a card
    public static int getCheckoutStatus(Cart cart) {
        BigDecimal total = cart.getTotals().getTotal();
        if (requiresContractPaymentMethod(cart) && cart.getCartPackage().getContractPaymentMethod() == null) return 6;
        if (total.signum() > 0 && cart.getPayments().isEmpty()) return 4;
        return paid(cart).compareTo(total) < 0 ? 1 : 0;
    }

    @StringRes
    public static int getErrorMessageRes(Exception e) { return e instanceof ServerError ? R.string.error_invalid_promo_code : 0; }

    public static boolean isNonConsumerGiftCard(PaymentMethod method) {
        return "GiftCard".equals(method.getType()) && !method.isConsumerMode();
    }

    public static void toggleGiftCardPayment(List<PaymentMethod> methods, PaymentAmount amount) {
        toggle(methods, amount, "GiftCard");
    }

    public static void toggleAccountCreditPayment(List<PaymentMethod> methods, PaymentAmount amount) {
        toggle(methods, amount, "AccountCredit");
    }

    // Removes the applied method of the type, else applies the first one with a balance
    private static void toggle(List<PaymentMethod> methods, PaymentAmount amount, String type) {
        List<PaymentMethod> applied = getPaymentMethodsOfType(amount.getAppliedPaymentMethods(), type);
        for (PaymentMethod m : applied) amount.remove(m);
        if (!applied.isEmpty()) return;
        for (PaymentMethod m : getPaymentMethodsOfType(methods, type)) {
            if (m.getBalance().signum() > 0) {
                amount.usePaymentMethod(m);
                return;
            }
        }
    }
}
