// Stand-in for the sales API's server (not available here): in-memory state loaded from a JSON data file.
package com.mindbodyonline.android.api.sales;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.mindbodyonline.android.api.sales.b.b_2;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.*;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.*;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.connect.utils.PosUtils;
import com.mindbodyonline.data.a.a.a.e;
import com.mindbodyonline.domain.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class SalesServer {
    private static final BigDecimal ZERO = new BigDecimal("0.00"), HUNDRED = new BigDecimal(100);

    public interface Call<T> {
        T run() throws VolleyError;
    }

    // The data file's shape
    public static class Data {
        public User user;
        public String[] cardTypes;
        public BigDecimal taxRate;
        public Map<String, CatalogItem> products;
        public Map<String, CatalogPackage> packages;
        public Map<String, CartDiscountItem.CatalogDiscountItem> promoCodes; // upper-case code -> percent or amount off
        public Map<String, PaymentMethod> giftCards; // number -> balance, consumerMode
        public List<PaymentMethod> paymentMethods; // the client's stored methods, e.g. account credit
        public List<WorldRegionCountry> countries;
        public Map<String, List<WorldRegionProvince>> provinces; // by country code
    }

    public static Data data;
    private static Map<Integer, List<PaymentMethod>> cards; // by studio id
    private static List<PaymentMethod> temporaryCards;
    private static Cart cart;
    private static int sequence;

    static {
        reset();
    }

    // Reloads the data file (system property sales.stub.data, else /sales-data.json on the class path)
    public static synchronized void reset() {
        String file = System.getProperty("sales.stub.data");
        try (InputStream in = file != null ? new FileInputStream(file) : SalesServer.class.getResourceAsStream("/sales-data.json")) {
            data = JsonUtils.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Data.class);
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
        for (Map.Entry<String, PaymentMethod> g : data.giftCards.entrySet()) {
            g.getValue().setType("GiftCard");
            g.getValue().setUniqueIdentifier("GC-" + g.getKey());
        }
        cards = new HashMap<>();
        temporaryCards = new ArrayList<>();
        cart = new Cart();
        sequence = 0;
        e.b().e().clear();
    }

    // Runs the call later on the main looper and hands its answer to the listeners (either may be null)
    public static <T> void answer(Call<T> call, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            T result;
            try {
                result = call.run();
            } catch (VolleyError x) {
                if (errorListener != null) errorListener.onErrorResponse(x);
                return;
            }
            if (listener != null) listener.onResponse(result);
        });
    }

    static ServerError error(int status) {
        return new ServerError(new NetworkResponse(status, new byte[0], false, 0, new ArrayList<>()));
    }

    public static synchronized List<WorldRegionCountry> countries() {
        return new ArrayList<>(data.countries);
    }

    public static synchronized List<WorldRegionProvince> provinces(String countryCode) throws VolleyError {
        if (data.countries.stream().noneMatch(c -> c.getCode().equals(countryCode))) throw error(404);
        return new ArrayList<>(data.provinces.getOrDefault(countryCode, Collections.emptyList()));
    }

    private static List<PaymentMethod> cards(int studioId) {
        return cards.computeIfAbsent(studioId, k -> new ArrayList<>());
    }

    // The client's payment methods at the studio
    static synchronized ArrayList<PaymentMethod> methods(int studioId) {
        ArrayList<PaymentMethod> list = new ArrayList<>();
        for (PaymentMethod m : data.paymentMethods) list.add(m.copy(null));
        for (PaymentMethod m : cards(studioId)) list.add(m.copy(null));
        return list;
    }

    // Stores a card for the signed-in client; a temporary one is usable for payments but not listed
    public static synchronized PaymentMethod addCard(int studioId, String number, int month, int year, boolean temporary)
            throws VolleyError {
        Calendar now = Calendar.getInstance();
        if (b_2.a(number, true) == 0 || !b_2.b(number)) throw new VolleyError("Invalid card number");
        if (year * 12 + month <= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH)) throw new VolleyError("Card expired");
        PaymentMethod card = new PaymentMethod();
        card.setUniqueIdentifier("CC-" + ++sequence);
        card.setType("CreditCard");
        card.setCardType(b_2.b(number, false));
        card.setCardLastFour(number.substring(number.length() - 4));
        card.setExpirationMonth(month);
        card.setExpirationYear(String.valueOf(year));
        (temporary ? temporaryCards : cards(studioId)).add(card);
        return card.copy(null);
    }

    // A new cart with a catalog product or a package (its items and the one-time items sold with it)
    static synchronized Cart createCart(long id, boolean isPackage) throws VolleyError {
        Cart c = new Cart();
        List<CartItem> items = new ArrayList<>();
        CatalogPackage p = isPackage ? data.packages.get(String.valueOf(id)) : null;
        CatalogItem product = isPackage ? null : data.products.get(String.valueOf(id));
        if (p == null && product == null) throw error(404);
        if (p != null) {
            c.setCartPackage(new CartPackage(p));
            for (CatalogItem i : p.getItems()) items.add(new CartItem(i, id));
            for (CatalogItem i : p.getOneTimeItems()) items.add(new CartItem(i, null));
        } else {
            items.add(new CartItem(product, null));
        }
        c.setItems(items.toArray(new CartItem[0]));
        cart = c;
        return cart();
    }

    // A copy of the cart with its totals computed
    static synchronized Cart cart() {
        BigDecimal sub = ZERO, discount = ZERO, giftCards = ZERO;
        CartDiscountItem promo = cart.getDiscountItems().isEmpty() ? null : cart.getDiscountItems().get(0);
        CartDiscountItem.CatalogDiscountItem d = promo == null ? null : promo.getCatalogDiscountItem();
        BigDecimal amountLeft = d == null || d.getAmount() == null ? ZERO : d.getAmount();
        for (CartItem item : cart.getItems()) {
            BigDecimal line = item.getItem().getPrice().multiply(BigDecimal.valueOf(item.getQuantity())).setScale(2, RoundingMode.HALF_UP);
            sub = sub.add(line);
            item.getPricing().getDiscounts().clear();
            if (d == null) continue;
            BigDecimal off = d.getPercent() != null ? line.multiply(d.getPercent()).divide(HUNDRED, 2, RoundingMode.HALF_UP) : line.min(amountLeft);
            amountLeft = amountLeft.subtract(off);
            if (off.signum() > 0) {
                item.getPricing().getDiscounts().add(new CartItemDiscount(promo.getId(), off));
                discount = discount.add(off);
            }
        }
        for (PaymentMethod p : cart.getPayments()) if ("GiftCard".equals(p.getType())) giftCards = giftCards.add(p.getAmount());
        BigDecimal tax = sub.subtract(discount).multiply(data.taxRate).setScale(2, RoundingMode.HALF_UP);
        cart.setTotals(new Cart.Totals(sub, discount, tax, sub.subtract(discount).add(tax)), giftCards);
        return JsonUtils.fromJson(JsonUtils.toJson(cart), Cart.class);
    }

    static synchronized Cart clearCart() {
        cart = new Cart();
        return cart();
    }

    static synchronized Cart applyPromoCode(String code) throws VolleyError {
        String key = code.trim().toUpperCase(Locale.US);
        CartDiscountItem.CatalogDiscountItem d = data.promoCodes.get(key);
        if (d == null || cart.getItems().length == 0) throw error(404);
        d = JsonUtils.fromJson(JsonUtils.toJson(d), CartDiscountItem.CatalogDiscountItem.class);
        d.getProperties().put("PromoCode", key);
        cart.getDiscountItems().clear();
        cart.getDiscountItems().add(new CartDiscountItem("D-" + ++sequence, d));
        return cart();
    }

    static synchronized Cart removePromoCode(CartDiscountItem item) throws VolleyError {
        if (item == null || !cart.getDiscountItems().removeIf(d -> d.getId().equals(item.getId()))) throw error(404);
        return cart();
    }

    static synchronized PaymentMethod lookUpGiftCard(String number) throws VolleyError {
        PaymentMethod g = data.giftCards.get(number.trim());
        if (g == null) throw error(404);
        return g.copy(null);
    }

    // Stores the payments (known methods, within their balances and the total) and the package's contract card
    static synchronized Cart setPayments(int studioId, Cart sent, List<PaymentMethod> payments) throws VolleyError {
        List<PaymentMethod> known = methods(studioId), result = new ArrayList<>();
        known.addAll(temporaryCards);
        known.addAll(data.giftCards.values());
        BigDecimal sum = ZERO;
        for (PaymentMethod p : payments) {
            int i = known.indexOf(p);
            BigDecimal amount = p.getAmount();
            if (i < 0 || amount.signum() < 0 || known.get(i).getBalance() != null && amount.compareTo(known.get(i).getBalance()) > 0)
                throw error(400);
            if (amount.signum() > 0) result.add(known.get(i).copy(amount));
            sum = sum.add(amount);
        }
        if (sum.compareTo(cart().getTotals().getTotal()) > 0) throw error(400);
        if (sent.getCartPackage() != null) setContractPaymentMethod(studioId, sent.getCartPackage());
        cart.getPayments().clear();
        cart.getPayments().addAll(result);
        return cart();
    }

    // The contract card must be one of the client's cards (null clears it)
    static synchronized Cart setContractPaymentMethod(int studioId, CartPackage sent) throws VolleyError {
        PaymentMethod m = sent.getContractPaymentMethod();
        List<PaymentMethod> known = new ArrayList<>(cards(studioId));
        known.addAll(temporaryCards);
        if (cart.getCartPackage() == null || m != null && !known.contains(m)) throw error(400);
        cart.getCartPackage().setContractPaymentMethod(m == null ? null : known.get(known.indexOf(m)).copy(null));
        return cart();
    }

    // Pays the cart: the payments must match the total; balances are used up and the cart is emptied
    static synchronized Cart checkout() throws VolleyError {
        Cart c = cart();
        if (c.getItems().length == 0 || PosUtils.getCheckoutStatus(c) != 0 || !PosUtils.isPaymentsSynced(c)) throw error(400);
        List<PaymentMethod> balances = new ArrayList<>(data.paymentMethods);
        balances.addAll(data.giftCards.values());
        for (PaymentMethod p : c.getPayments()) {
            int i = balances.indexOf(p);
            if (i >= 0 && balances.get(i).getBalance() != null) balances.get(i).setBalance(balances.get(i).getBalance().subtract(p.getAmount()));
        }
        return clearCart();
    }
}
