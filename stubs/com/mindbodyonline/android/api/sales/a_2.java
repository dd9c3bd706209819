// Stand-in for the sales API client library (not available here): SalesServer answers, later, on the main looper.
package com.mindbodyonline.android.api.sales;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mindbodyonline.android.api.sales.model.payments.*;
import com.mindbodyonline.android.api.sales.model.pos.ConnectCreditCardPaymentAddRequest;
import com.mindbodyonline.android.api.sales.model.pos.cart.*;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.*;

import java.util.List;

import static com.mindbodyonline.android.api.sales.SalesServer.answer;

public class a_2 {
    // Adds a card for the signed-in client at the studio
    public static void a(int studioId, ConnectCreditCardPaymentAddRequest r, Listener<PaymentMethod> listener, ErrorListener error) {
        answer(() -> SalesServer.addCard(studioId, r.getCardNumber(), r.getExpirationMonth(), r.getExpirationYear(),
                r.isTemporarilyStore()), listener, error);
    }

    // The client's payment methods at the studio
    public static void a(int studioId, Listener<PaymentMethod[]> listener, ErrorListener error) {
        answer(() -> SalesServer.methods(studioId).toArray(new PaymentMethod[0]), listener, error);
    }

    public static void getPaymentConfiguration(int studioId, Listener<PaymentConfiguration> listener, ErrorListener error) {
        answer(() -> new PaymentConfiguration(SalesServer.data.cardTypes, SalesServer.methods(studioId)), listener, error);
    }

    public static void createCart(int studioId, CatalogItem item, Listener<Cart> listener, ErrorListener error) {
        answer(() -> SalesServer.createCart(item.getId(), false), listener, error);
    }

    public static void createCart(int studioId, long productId, Listener<Cart> listener, ErrorListener error) {
        answer(() -> SalesServer.createCart(productId, false), listener, error);
    }

    public static void createCart(int studioId, CatalogPackage catalogPackage, Listener<Cart> listener, ErrorListener error) {
        answer(() -> SalesServer.createCart(catalogPackage.getId(), true), listener, error);
    }

    public static void getCart(int studioId, Listener<Cart> listener, ErrorListener error) {
        answer(SalesServer::cart, listener, error);
    }

    public static void clearCart(int studioId, Listener<Cart> listener, ErrorListener error) {
        answer(SalesServer::clearCart, listener, error);
    }

    public static void applyPromoCode(int studioId, String code, Listener<Cart> listener, ErrorListener error) {
        answer(() -> SalesServer.applyPromoCode(code), listener, error);
    }

    public static void removePromoCode(int studioId, CartDiscountItem item, Listener<Cart> listener, ErrorListener error) {
        answer(() -> SalesServer.removePromoCode(item), listener, error);
    }

    public static void lookUpGiftCard(int studioId, String number, Listener<PaymentMethod> listener, ErrorListener error) {
        answer(() -> SalesServer.lookUpGiftCard(number), listener, error);
    }

    // Sets the cart's payments and its package's contract card
    public static void setPayments(int studioId, Cart cart, List<PaymentMethod> payments, Listener<Cart> listener, ErrorListener error) {
        answer(() -> SalesServer.setPayments(studioId, cart, payments), listener, error);
    }

    public static void setContractPaymentMethod(int studioId, CartPackage cartPackage, Listener<Cart> listener, ErrorListener error) {
        answer(() -> SalesServer.setContractPaymentMethod(studioId, cartPackage), listener, error);
    }

    public static void checkout(int studioId, Listener<Cart> listener, ErrorListener error) {
        answer(SalesServer::checkout, listener, error);
    }
}
