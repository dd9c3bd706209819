/*
 * Keeps the checkout screens' shared state and moves it in and out of a Bundle as JSON strings.
 * toBundle writes five string entries, and the Bundle constructor reads back the same five keys.
 * fromSavedState expects that inner bundle to be stored under KEY_SAVED_STATE in the saved
 * instance state. Without it, a new state starts with a zero amount and an empty method list.
 */
package com.weldaza.fma.util;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.util.JsonUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;

// What the checkout screens share: cart, payment amounts, configuration and the client's payment methods
public class CheckoutState {
    public static final String KEY_SAVED_STATE = "CheckoutState.KEY_SAVED_STATE";
    /**
     * The TypeToken keeps the ArrayList element type that erasure would otherwise lose, so the
     * lists come back as PaymentMethod objects.
     */
    private static final Type METHODS = new TypeToken<ArrayList<PaymentMethod>>() {}.getType();

    private Cart cart;
    private PaymentAmount paymentAmount = new PaymentAmount(BigDecimal.ZERO);
    private PaymentConfiguration paymentConfiguration;
    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();

    public CheckoutState() {
    }

    public CheckoutState(Bundle bundle) {
        cart = JsonUtils.fromJson(bundle.getString("cart"), Cart.class);
        // The total round-trips exactly: toPlainString gives "12.50" for 12.50, never exponent
        // form, and new BigDecimal reads it back with the same scale.
        paymentAmount = new PaymentAmount(new BigDecimal(bundle.getString("total")),
                JsonUtils.<ArrayList<PaymentMethod>>fromJsonType(bundle.getString("payments"), METHODS));
        paymentConfiguration = JsonUtils.fromJson(bundle.getString("configuration"), PaymentConfiguration.class);
        paymentMethods = JsonUtils.fromJsonType(bundle.getString("methods"), METHODS);
    }

    public static CheckoutState fromSavedState(Bundle savedInstanceState) {
        // A null bundle, as on a fresh launch, or a bundle without the key gives a new empty
        // state.
        return savedInstanceState == null || !savedInstanceState.containsKey(KEY_SAVED_STATE) ? new CheckoutState()
                : new CheckoutState(savedInstanceState.getBundle(KEY_SAVED_STATE));
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("cart", JsonUtils.toJson(cart));
        bundle.putString("total", paymentAmount.getTotal().toPlainString());
        bundle.putString("payments", JsonUtils.toJson(paymentAmount.getPayments()));
        bundle.putString("configuration", JsonUtils.toJson(paymentConfiguration));
        bundle.putString("methods", JsonUtils.toJson(paymentMethods));
        return bundle;
    }

    public Cart getCart() { return cart; }
    public void setCart(Cart cart) { this.cart = cart; }
    public PaymentAmount getPaymentAmount() { return paymentAmount; }
    public void setPaymentAmount(PaymentAmount paymentAmount) { this.paymentAmount = paymentAmount; }
    public PaymentConfiguration getPaymentConfiguration() { return paymentConfiguration; }
    public void setPaymentConfiguration(PaymentConfiguration configuration) { paymentConfiguration = configuration; }
    public ArrayList<PaymentMethod> getPaymentMethods() { return paymentMethods; }
    public void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods) { this.paymentMethods = paymentMethods; }

    // False when the method is already there
    public boolean addPaymentMethod(PaymentMethod method) {
        // Presence is judged by PaymentMethod.equals, which is what ArrayList.contains uses.
        if (paymentMethods.contains(method)) return false;
        paymentMethods.add(method);
        return true;
    }
}
