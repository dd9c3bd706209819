/*
 * Turns each sales result into a queued Runnable that runs only when its receiver can take it.
 * Country results go to viewResults, which attachView drains in arrival order while a view is
 * attached; after detachView they wait. Every other result goes to callbackResults, which deliver
 * drains in order while not paused. pause stops that drain, and any one callback setter restarts
 * it on a later main-looper turn.
 */
package com.weldaza.fma.domain.view;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.util.ErrorCallbacks;
import com.mindbodyonline.android.api.sales.a_2;
import com.mindbodyonline.android.api.sales.model.payments.*;
import com.mindbodyonline.android.api.sales.model.pos.cart.*;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.*;
import com.mindbodyonline.data.a.a.a.e;
import com.mindbodyonline.domain.WorldRegionCountry;

import java.util.ArrayList;
import java.util.List;

// Runs the screens' sales calls; view results wait for an attached view, callback results for callbacks that are not paused
public class AddCardPresenter {

    public interface CardPresenterView {
        void onCountriesLoaded(List<WorldRegionCountry> countries, int selectionPosition);
        void onError(Exception e);
    }

    public interface CartCallbacks {
        void onPaymentConfigurationLoaded(PaymentConfiguration paymentConfiguration);
        void onPaymentConfigurationError(Exception e);
        void onCartLoaded(Cart cart);
        void onCartUpdated();
        void onCartError(Exception e);
        void onPromoCodeError(Exception e);
    }

    public interface CheckoutCallbacks {
        void onCheckoutSuccess();
        void onCheckoutError(Exception e);
    }

    public interface GiftCardCallbacks {
        void onGiftCardLoaded(PaymentMethod giftCard, String number);
        void onGiftCardError(Exception e);
    }

    public interface PaymentCallbacks {
        void onPaymentsUpdated();
    }

    /**
     * This is null while detached, and view results queue until a view is set again.
     */
    private CardPresenterView view;
    private CartCallbacks cartCallbacks;
    private CheckoutCallbacks checkoutCallbacks;
    private GiftCardCallbacks giftCardCallbacks;
    private PaymentCallbacks paymentCallbacks;
    private boolean paused = true; // until callbacks are set
    /**
     * Pending view results, oldest first; each is removed from index 0 before it runs.
     */
    private final List<Runnable> viewResults = new ArrayList<>();
    /**
     * Pending callback results, oldest first; each is removed from index 0 before it runs.
     */
    private final List<Runnable> callbackResults = new ArrayList<>();

    /**
     * The null check is re-read before each result, so a result that detaches the view stops the
     * drain and leaves the rest queued. Passing null only stores it.
     */
    public void attachView(CardPresenterView view) {
        this.view = view;
        while (this.view != null && !viewResults.isEmpty()) viewResults.remove(0).run();
    }

    /**
     * Results that arrive after this wait in viewResults; they are not dropped.
     */
    public void detachView() { view = null; }

    /**
     * The result is queued first, then attachView runs with the current view, so it runs at once
     * when a view is attached. With no view, two country loads leave two Runnables that both run
     * on the next attachView.
     */
    private void toView(Runnable result) {
        viewResults.add(result);
        attachView(view);
    }

    /**
     * Both outcomes go through toView, so they reach a view attached after the response arrives.
     */
    public void loadCountries() {
        e.b().a(new Response.Listener<List<WorldRegionCountry>>() {
            @Override public void onResponse(List<WorldRegionCountry> countries) {
                toView(new Runnable() { @Override public void run() { view.onCountriesLoaded(countries, e.b(countries)); } });
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                toView(new Runnable() { @Override public void run() { view.onError(error); } });
            }
        });
    }

    /**
     * Storing any one receiver unpauses delivery through resume, whether or not the other
     * receivers are set yet.
     */
    public void setCartCallbacks(CartCallbacks callbacks) {
        cartCallbacks = callbacks;
        resume();
    }

    public void setCheckoutCallbacks(CheckoutCallbacks callbacks) {
        checkoutCallbacks = callbacks;
        resume();
    }

    public void setGiftCardCallbacks(GiftCardCallbacks callbacks) {
        giftCardCallbacks = callbacks;
        resume();
    }

    public void setPaymentCallbacks(PaymentCallbacks callbacks) {
        paymentCallbacks = callbacks;
        resume();
    }

    /**
     * deliver stops at its next check, and results keep queuing until a setter calls resume.
     */
    public void pause() { paused = true; }

    // Queued results go out later, once every callback has been set
    private void resume() {
        // paused clears now, but the drain waits for a later main-looper turn, so the setter
        // returns before any queued result runs. A new Handler on the main looper makes this work
        // from any thread.
        paused = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() { deliver(); } });
    }

    /**
     * paused is checked again before each result, so a callback that calls pause leaves the rest
     * queued in order.
     */
    private void deliver() { while (!paused && !callbackResults.isEmpty()) callbackResults.remove(0).run(); }

    /**
     * The result goes behind earlier ones so order is kept, then drains at once unless paused.
     */
    private void toCallbacks(Runnable result) {
        callbackResults.add(result);
        deliver();
    }

    /**
     * Read from the app settings on every call; those settings are fixed for the process.
     */
    private static int studioId() { return Application.getInstance().getSettings().getStudioID(); }

    /**
     * Used by loadCart, updatePayments and updateContract; each call makes a new listener.
     */
    private Response.ErrorListener cartError() {
        return new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                toCallbacks(new Runnable() { @Override public void run() { cartCallbacks.onCartError(error); } });
            }
        };
    }

    /**
     * The returned cart is dropped, so receivers get only the onCartUpdated signal.
     */
    private Response.Listener<Cart> cartUpdated() {
        return new Response.Listener<Cart>() {
            @Override public void onResponse(Cart cart) {
                toCallbacks(new Runnable() { @Override public void run() { cartCallbacks.onCartUpdated(); } });
            }
        };
    }

    /**
     * Used by createCart and loadCart; passes the cart itself to onCartLoaded.
     */
    private Response.Listener<Cart> cartLoaded() {
        return new Response.Listener<Cart>() {
            @Override public void onResponse(Cart cart) {
                toCallbacks(new Runnable() { @Override public void run() { cartCallbacks.onCartLoaded(cart); } });
            }
        };
    }

    /**
     * Both outcomes go to cartCallbacks through the callback queue.
     */
    public void loadPaymentConfiguration() {
        a_2.getPaymentConfiguration(studioId(), new Response.Listener<PaymentConfiguration>() {
            @Override public void onResponse(PaymentConfiguration configuration) {
                toCallbacks(new Runnable() { @Override public void run() { cartCallbacks.onPaymentConfigurationLoaded(configuration); } });
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                toCallbacks(new Runnable() { @Override public void run() { cartCallbacks.onPaymentConfigurationError(error); } });
            }
        });
    }

    // One of the three names what goes in the cart
    public void createCart(CatalogItem item, Long productId, CatalogPackage catalogPackage, ErrorCallbacks.ErrorListener errorListener) {
        // Success reaches cartCallbacks.onCartLoaded, but failure goes to the caller's
        // errorListener through the same queue, not to onCartError.
        Response.Listener<Cart> loaded = cartLoaded();
        Response.ErrorListener failed = new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                toCallbacks(new Runnable() { @Override public void run() { errorListener.onError(error); } });
            }
        };
        // A package wins over an item, and an item wins over productId; given both a package and
        // an item, only the package is sent.
        if (catalogPackage != null) {
            a_2.createCart(studioId(), catalogPackage, loaded, failed);
        } else if (item != null) {
            a_2.createCart(studioId(), item, loaded, failed);
        } else {
            // Reached only when both others are null; productId is unboxed here, so it must not be
            // null then.
            a_2.createCart(studioId(), productId.longValue(), loaded, failed);
        }
    }

    public void loadCart() { a_2.getCart(studioId(), cartLoaded(), cartError()); }

    /**
     * With no listeners passed, neither outcome reaches any receiver or queue.
     */
    public void clearCart() { a_2.clearCart(studioId(), null, null); }

    /**
     * Promo failures go to onPromoCodeError, kept apart from onCartError.
     */
    private Response.ErrorListener promoCodeError() {
        return new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                toCallbacks(new Runnable() { @Override public void run() { cartCallbacks.onPromoCodeError(error); } });
            }
        };
    }

    public void applyPromoCode(String code) { a_2.applyPromoCode(studioId(), code, cartUpdated(), promoCodeError()); }

    public void removePromoCode(CartDiscountItem item) { a_2.removePromoCode(studioId(), item, cartUpdated(), promoCodeError()); }

    /**
     * The queried number is handed back alongside the result.
     */
    public void lookUpGiftCard(String number) {
        a_2.lookUpGiftCard(studioId(), number, new Response.Listener<PaymentMethod>() {
            @Override public void onResponse(PaymentMethod giftCard) {
                toCallbacks(new Runnable() { @Override public void run() { giftCardCallbacks.onGiftCardLoaded(giftCard, number); } });
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                toCallbacks(new Runnable() { @Override public void run() { giftCardCallbacks.onGiftCardError(error); } });
            }
        });
    }

    /**
     * Success goes to paymentCallbacks with the returned cart dropped, and failure goes to
     * cartCallbacks.onCartError.
     */
    public void updatePayments(Cart cart, List<PaymentMethod> payments) {
        a_2.setPayments(studioId(), cart, payments, new Response.Listener<Cart>() {
            @Override public void onResponse(Cart c) {
                toCallbacks(new Runnable() { @Override public void run() { paymentCallbacks.onPaymentsUpdated(); } });
            }
        }, cartError());
    }

    /**
     * Success and failure are both reported through cartCallbacks.
     */
    public void updateContract(CartPackage cartPackage) {
        a_2.setContractPaymentMethod(studioId(), cartPackage, cartUpdated(), cartError());
    }

    /**
     * The returned cart is dropped, and only success or the error reaches checkoutCallbacks.
     */
    public void checkout() {
        a_2.checkout(studioId(), new Response.Listener<Cart>() {
            @Override public void onResponse(Cart cart) {
                toCallbacks(new Runnable() { @Override public void run() { checkoutCallbacks.onCheckoutSuccess(); } });
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                toCallbacks(new Runnable() { @Override public void run() { checkoutCallbacks.onCheckoutError(error); } });
            }
        });
    }
}
