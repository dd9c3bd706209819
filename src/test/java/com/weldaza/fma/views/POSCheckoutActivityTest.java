/*
 * Robolectric tests that open POSCheckoutActivity with an intent, act on its views and dialogs,
 * and check both what is shown and the cart that SalesServer holds. Each test starts from
 * SalesServer.reset(), builds the screen through open, then alternates user actions (clicks,
 * dialog input, activity results) with until, which runs queued main-looper work until a condition
 * holds. Server state is read back through call, which waits for the listener's answer the same
 * way. Dialogs are found by fragment tag, and shows and shownText match only text that is visible
 * in the activity window.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.mindbodyonline.android.api.sales.SalesServer;
import com.mindbodyonline.android.api.sales.a_2;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.ConnectCreditCardPaymentAddRequest;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.domain.ClassTypeObject;
import com.weldaza.points6.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Drives the checkout screen as a user does, against the sales stand-in. */
@RunWith(RobolectricTestRunner.class)
public class POSCheckoutActivityTest {
    /**
     * Studio id used by every direct server call in these tests; the cards saved and the carts
     * read under it are the ones the assertions check.
     */
    private static final int STUDIO = 5739;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * After controller.recreate() the activity field must be read again from the controller, as
     * the rotation test does, or later lookups hit the old instance.
     */
    private ActivityController<POSCheckoutActivity> controller;
    private POSCheckoutActivity activity;

    @Before
    public void reset() {
        // Reloads the sales data and empties saved cards, the cart and the id sequence. Checkout
        // subtracts from the balances held in SalesServer.data, so without this a spent balance or
        // an earlier card would carry into the next test.
        SalesServer.reset();
    }

    // ---- what a user does

    @Test
    public void serviceCartIsCreatedAndShownWithItsTotals() throws Exception {
        CatalogItem pack = SalesServer.data.products.get("102");
        open(POSCheckoutActivity.intentForService(ctx, pack, null, null, null));
        until(() -> text(R.id.text_cart).equals("10 class pack"));
        // The 150.00 subtotal, 12.00 tax and 162.00 total must each appear as the whole text of
        // some visible view; 12.00 on 150.00 is the 8% rate the later worked totals rely on.
        assertTrue(shows("$150.00") && shows("$12.00") && shows("$162.00"));
        assertTrue(shown(R.id.text_new_payment_method) && shown(R.id.text_buy_message));
        assertFalse(shown(R.id.view_contract_details_summary) || shown(R.id.layout_applied_promo_code));
    }

    @Test
    public void contractShowsSummaryAutopayLastUsedCardAndTodaysTotalAndKeepsItsCart() throws Exception {
        // The card is saved and marked as last used before the screen opens, so the contract can
        // pick it up without any user step.
        lastUsed(card("4111111111111111"));
        // The cart is created on the server first and only its package is passed in, so the screen
        // is expected to work on that existing cart.
        Cart cart = call(l -> a_2.createCart(STUDIO, SalesServer.data.packages.get("501"), l, null));
        open(POSCheckoutActivity.intentForContract(ctx, cart.getCartPackage()));
        until(() -> text(R.id.text_payment_method).equals("Card ending in 1111"));
        assertTrue(shows("Unlimited monthly") && shows("$99.00 Monthly autopay") && shows("$133.92"));
        // reset zeroes the id sequence, so the first card saved in a test is expected to be CC-1,
        // here set as the contract's payment method on the server.
        assertEquals("CC-1", serverCart().getCartPackage().getContractPaymentMethod().getUniqueIdentifier());
        shownText("Today's total").performClick();
        until(() -> showing("TODAYS_TOTAL_DIALOG_TAG"));
        assertEquals(ctx.getString(R.string.todays_total_one_time_items_message), message("TODAYS_TOTAL_DIALOG_TAG"));
        activity.finish();
        // Finishing and destroying here must leave the package's two items in the server cart,
        // whereas leaving through Home in the rotation test empties it.
        controller.pause().stop().destroy();
        assertEquals(2, serverCart().getItems().length);
    }

    @Test
    public void bookingShowsItsHeaderAndEndsInMainAfterCheckout() throws Exception {
        lastUsed(card("4111111111111111"));
        // Only that the header time is non-empty is checked, so the test does not depend on the
        // time zone or date format used for the epoch-millisecond start.
        open(POSCheckoutActivity.intentForProductId(ctx, 101L, new ClassTypeObject("Power yoga", 1_900_000_000_000L), null, null));
        until(() -> shown(R.id.layout_payment_method));
        assertTrue(shown(R.id.view_item_header_info) && text(R.id.text_header_name).equals("Power yoga"));
        assertFalse(text(R.id.text_header_time).isEmpty());
        buy();
        // Checkout completes asynchronously, so the test waits for the activity to finish before
        // reading the intent it started.
        until(activity::isFinishing);
        assertEquals(MainNavigationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void promoCodeInvalidThenAppliedThenRemoved() throws Exception {
        openProduct(101);
        // The server looks codes up trimmed and upper-cased, which is why the entry save10 later
        // shows as SAVE10 while nope is refused.
        enter(R.id.text_add_promo_code, "PROMO_CODE_DIALOG_TAG", "nope");
        until(() -> shows("This promo code is not valid."));
        // An invalid code is expected to leave the checkout button disabled.
        assertFalse(activity.findViewById(R.id.button_checkout).isEnabled());
        enter(R.id.text_add_promo_code, "PROMO_CODE_DIALOG_TAG", "save10");
        until(() -> shown(R.id.layout_applied_promo_code));
        assertEquals("SAVE10\nApplied", text(R.id.text_applied_promo_code));
        assertEquals("-$2.00", text(R.id.text_applied_promo_code_amount));
        // With the 8% rate, 21.60 is a 20.00 line plus 1.60 tax; 10% off takes 2.00, leaving
        // 18.00, and tax on the discounted amount gives 18.00 + 1.44 = 19.44.
        assertTrue(shows("$19.44") && !shown(R.id.text_add_promo_code));
        // Tapping the applied row removes the code and must restore the undiscounted 21.60 and the
        // add row.
        activity.findViewById(R.id.layout_applied_promo_code).performClick();
        until(() -> shown(R.id.text_add_promo_code));
        assertTrue(shows("$21.60") && !shown(R.id.layout_applied_promo_code));
    }

    @Test
    public void giftCardAppliedRemovedAndReappliedAfterConfirmation() throws Exception {
        openProduct(102);
        enter(R.id.text_add_gc, "GIFT_CARD_DIALOG_TAG", "1234567890");
        until(() -> text(R.id.text_applied_gift_card).equals("Gift card\nApplied"));
        assertEquals("-$50.00", text(R.id.text_applied_gift_card_amount));
        // The stored payment carries GC- plus the entered number, the identifier reset gives each
        // gift card in the data.
        assertEquals("GC-1234567890", serverCart().getPayments().get(0).getUniqueIdentifier());
        // The first tap removes the payment at once; the second tap re-adds it only after the
        // usage confirmation is accepted.
        activity.findViewById(R.id.layout_applied_gift_card).performClick();
        until(() -> text(R.id.text_applied_gift_card).equals("Gift card\nBalance: $50.00"));
        assertTrue(serverCart().getPayments().isEmpty());
        activity.findViewById(R.id.layout_applied_gift_card).performClick();
        until(() -> showing("GIFT_CARD_CONFIRMATION_DIALOG_TAG"));
        assertEquals(ctx.getString(R.string.message_gift_card_usage), message("GIFT_CARD_CONFIRMATION_DIALOG_TAG"));
        press("GIFT_CARD_CONFIRMATION_DIALOG_TAG");
        until(() -> text(R.id.text_applied_gift_card).equals("Gift card\nApplied"));
    }

    @Test
    public void accountCreditAppliedAfterConfirmationAndRemoved() throws Exception {
        openProduct(101);
        // Account credit is listed with its balance on load but stays unapplied until the user
        // confirms.
        until(() -> text(R.id.text_applied_account_balance).equals("Account credit\nBalance: $15.00"));
        activity.findViewById(R.id.layout_applied_account_balance).performClick();
        until(() -> showing("ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG"));
        assertEquals("Use your account credit for this purchase?", message("ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG"));
        press("ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG");
        until(() -> text(R.id.text_applied_account_balance).equals("Account credit\nApplied"));
        assertEquals("-$15.00", text(R.id.text_applied_account_balance_amount));
        // The server payment carries the whole 15.00 credit, which is below the 21.60 total.
        assertEquals(15, serverCart().getPayments().get(0).getAmount().intValue());
        activity.findViewById(R.id.layout_applied_account_balance).performClick();
        until(() -> text(R.id.text_applied_account_balance).equals("Account credit\nBalance: $15.00"));
        assertTrue(serverCart().getPayments().isEmpty());
    }

    @Test
    public void newCardFromAddCardScreenPaysTheCart() throws Exception {
        openProduct(101);
        until(() -> shown(R.id.text_new_payment_method));
        activity.findViewById(R.id.text_new_payment_method).performClick();
        // The add-card screen must be started for a result with request code 444.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(444, started.requestCode);
        assertEquals(AddPaymentCardActivity.class.getName(), started.intent.getComponent().getClassName());
        PaymentMethod card = card("5555555555554444");
        // Stop, restart, then the result, then resume is the order Android uses when coming back
        // from a started activity, so the result is handled as it would be on a device.
        controller.pause().stop();
        controller.restart();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("ADD_CARD_EXTRA", JsonUtils.toJson(card)));
        controller.resume();
        until(() -> showing("CARD_ADDED_DIALOG_TAG"));
        assertEquals("Your card was added and will be used for this purchase.", message("CARD_ADDED_DIALOG_TAG"));
        press("CARD_ADDED_DIALOG_TAG");
        until(() -> shown(R.id.layout_payment_method));
        assertEquals("Card ending in 4444", text(R.id.text_payment_method));
        // The newly added card is expected to be given the whole 21.60 total as its payment
        // amount.
        assertEquals("21.60", serverCart().getPayments().get(0).getAmount().toPlainString());
    }

    @Test
    public void changeCardPicksAnotherSavedCard() throws Exception {
        lastUsed(card("4111111111111111"));
        // A second card, expected as CC-2, is saved but not marked as last used.
        card("5555555555554444");
        openProduct(101);
        until(() -> text(R.id.text_payment_method).equals("Card ending in 1111"));
        activity.findViewById(R.id.text_change_payment_method).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        // The picker is built from the very intent the checkout started, and its result code and
        // intent are passed back by hand.
        POSSelectPaymentsActivity picker = Robolectric.buildActivity(POSSelectPaymentsActivity.class, started.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 is the second saved card; the picker names the card type while the checkout
        // row shows only Card ending in.
        assertEquals("MasterCard ending in 4444", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        until(() -> text(R.id.text_payment_method).equals("Card ending in 4444"));
        Cart cart = serverCart();
        // Choosing another card must replace the payment, not add a second one.
        assertEquals(1, cart.getPayments().size());
        assertEquals("CC-2", cart.getPayments().get(0).getUniqueIdentifier());
    }

    @Test
    public void checkoutSucceedsAndEndsInMainWithResult555() throws Exception {
        lastUsed(card("4111111111111111"));
        openProduct(101);
        until(() -> shown(R.id.layout_payment_method));
        buy();
        until(activity::isFinishing);
        // A successful checkout is expected to set result 555 and also pass 555 to the main screen
        // under FRAGMENT_TAG_RESULT.
        assertEquals(555, shadowOf(activity).getResultCode());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainNavigationActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(555, main.getIntExtra("FRAGMENT_TAG_RESULT", 0));
        // The server empties the cart once checkout succeeds.
        assertEquals(0, serverCart().getItems().length);
    }

    @Test
    public void paymentsNotCoveringTheTotalShowThePluralError() throws Exception {
        openProduct(101);
        // Only the 15.00 account credit gets applied, so 21.60 - 15.00 = 6.60 stays unpaid, the
        // amount the error message must name.
        until(() -> shown(R.id.layout_applied_account_balance));
        activity.findViewById(R.id.layout_applied_account_balance).performClick();
        until(() -> showing("ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG"));
        press("ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG");
        until(() -> text(R.id.text_applied_account_balance).equals("Account credit\nApplied"));
        buy();
        until(() -> showing("ERROR_DIALOG_TAG"));
        assertEquals("Your 1 payment method leaves $6.60 to pay. Please add a payment method to cover it.",
                message("ERROR_DIALOG_TAG"));
    }

    @Test
    public void noCardAsksToAddOneAndOpensTheAddCardScreen() throws Exception {
        openProduct(101);
        until(() -> shown(R.id.text_new_payment_method));
        // With no saved card, checkout asks for one, and the positive button must open the same
        // add-card screen with request code 444.
        buy();
        until(() -> showing("ADD_A_CARD_DIALOG_TAG"));
        assertEquals("Please add a credit card to pay the amount due.", message("ADD_A_CARD_DIALOG_TAG"));
        press("ADD_A_CARD_DIALOG_TAG");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(444, started.requestCode);
        assertEquals(AddPaymentCardActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void refusedCheckoutShowsTheFailureDialog() throws Exception {
        lastUsed(card("4111111111111111"));
        openProduct(101);
        until(() -> shown(R.id.layout_payment_method));
        POSCheckoutActivityTest.<Cart>call(l -> a_2.clearCart(STUDIO, l, null)); // emptied elsewhere: the server refuses
        // SalesServer.checkout rejects a cart with no items with status 400, which the screen must
        // show as the failure dialog while staying open.
        buy();
        until(() -> showing("CHECKOUT_FAILURE_DIALOG_TAG"));
        assertEquals("We couldn't complete your purchase. Please try again.", message("CHECKOUT_FAILURE_DIALOG_TAG"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedLoadOffersRetryThatLoadsAgain() throws Exception {
        // Product 999 is not in the loaded products, so the first load fails and the retry dialog
        // appears.
        openProduct(999);
        until(() -> showing("CART_FAILURE_DIALOG_TAG"));
        assertEquals("We couldn't load your cart.", message("CART_FAILURE_DIALOG_TAG"));
        // Adding the product to the live data before pressing retry lets the second load succeed;
        // 10.00 plus 0.80 tax at 8% gives the 10.80 shown.
        SalesServer.data.products.put("999", JsonUtils.fromJson("{id:999,name:'Spin',price:10}", CatalogItem.class));
        press("CART_FAILURE_DIALOG_TAG");
        until(() -> text(R.id.text_cart).equals("Spin"));
        assertTrue(shows("$10.80"));
    }

    @Test
    public void rotationKeepsTheCartAndClosingClearsIt() throws Exception {
        openProduct(101);
        until(() -> text(R.id.text_cart).equals("Drop-in class"));
        controller.recreate();
        activity = controller.get();
        until(() -> text(R.id.text_cart).equals("Drop-in class"));
        // Recreation must keep the single item in the server cart.
        assertEquals(1, serverCart().getItems().length);
        // Leaving through the Home menu item finishes the screen, and by destroy the server cart
        // must be empty.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(0, serverCart().getItems().length);
    }

    // ---- rules those rest on

    @Test
    public void contractWithoutCardAsksForOneWithTheContractText() throws Exception {
        // The package goes in without a prepared cart; with no saved card the prompt must use the
        // contract wording rather than the plain one.
        open(POSCheckoutActivity.intentForPackage(ctx, SalesServer.data.packages.get("501"), null, null, null));
        until(() -> shown(R.id.view_contract_details_summary));
        buy();
        until(() -> showing("ADD_A_CARD_DIALOG_TAG"));
        assertEquals(ctx.getString(R.string.add_card_contract_message), message("ADD_A_CARD_DIALOG_TAG"));
    }

    @Test
    public void giftCardsThatCannotBeUsedAreRefusedWithTheirReason() throws Exception {
        openProduct(101);
        // Each case pairs an entered number with the refusal text the screen must show; the loop
        // reopens the dialog for every case.
        String[][] cases = {{"999", "Gift card not found. Check the number and try again."},
                {"2222333344", "This gift card has no balance left."}, {"5555666677", "This gift card can't be used in the app."}};
        for (String[] c : cases) {
            enter(R.id.text_add_gc, "GIFT_CARD_DIALOG_TAG", c[0]);
            until(() -> shows(c[1]));
        }
        // After all three refusals no payment may have reached the server, and the add row must
        // still be offered.
        assertTrue(serverCart().getPayments().isEmpty());
        assertTrue(shown(R.id.text_add_gc) && !shown(R.id.layout_applied_gift_card));
    }

    @Test
    public void errorsWithoutServerAnswerShowTheGenericToast() throws Exception {
        openProduct(101);
        until(() -> text(R.id.text_cart).equals("Drop-in class"));
        // NoConnectionError carries no server response, so both handlers are called directly and
        // must fall back to the generic toast.
        activity.onPromoCodeError(new NoConnectionError());
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        // Clearing recorded toasts makes the second assertion prove that the gift card handler
        // showed a toast of its own.
        ShadowToast.reset();
        activity.onGiftCardError(new NoConnectionError());
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsArrivingWhilePausedWaitForResume() throws Exception {
        openProduct(101);
        enter(R.id.text_add_promo_code, "PROMO_CODE_DIALOG_TAG", "FIVEOFF");
        controller.pause();
        // While paused, twenty idles let the server answer arrive; the discount is already stored,
        // yet the applied row must not appear before resume.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, serverCart().getDiscountItems().size());
        assertFalse(shown(R.id.layout_applied_promo_code));
        controller.resume();
        until(() -> shown(R.id.layout_applied_promo_code));
    }

    // ---- driving

    private void open(Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the screen is on screen
        // when this returns.
        controller = Robolectric.buildActivity(POSCheckoutActivity.class, intent).setup();
        activity = controller.get();
    }

    private void openProduct(long id) {
        open(POSCheckoutActivity.intentForProductId(ctx, id, null, null, null));
    }

    private void buy() {
        activity.findViewById(R.id.button_checkout).performClick();
    }

    private void enter(int row, String tag, String input) throws Exception {
        // Taps the row, waits for the tagged dialog, types into its android.R.id.edit field and
        // presses OK; it does not wait for the outcome, so callers follow it with until.
        activity.findViewById(row).performClick();
        until(() -> showing(tag));
        ((EditText) dialog(tag).findViewById(android.R.id.edit)).setText(input);
        press(tag);
    }

    private void press(String tag) throws Exception {
        // Throws NullPointerException if the tagged dialog is missing or not yet created, so it is
        // only called after waiting for showing(tag).
        dialog(tag).getButton(BUTTON_POSITIVE).performClick();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, idling the main looper and sleeping 10 ms each, about 10 seconds
        // in all; server answers are posted to the main looper, so they only arrive during these
        // idles.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs any work queued after the final poll, and the assert fails the test
        // rather than letting it go on when the condition never held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(Consumer<Response.Listener<T>> request) throws InterruptedException {
        // A one-element array lets the lambda store the answer; a null answer looks the same as
        // none, so the wait would run out and fail.
        Object[] answer = {null};
        request.accept(r -> answer[0] = r);
        until(() -> answer[0] != null);
        return (T) answer[0];
    }

    private static PaymentMethod card(String number) throws InterruptedException {
        // Saves a card expiring 12/2099 under STUDIO and returns the payment method from the
        // response.
        return call(l -> a_2.a(STUDIO, new ConnectCreditCardPaymentAddRequest(number, null, 12, 2099, null, false, false), l, null));
    }

    private static Cart serverCart() throws InterruptedException {
        // Reads the cart as the server holds it at this moment, not as the screen shows it.
        return call(l -> a_2.getCart(STUDIO, l, null));
    }

    private void lastUsed(PaymentMethod card) {
        // commit writes synchronously, so the preference is in place before the activity opened
        // next reads it.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.last_used_contract_payment_method), card.getUniqueIdentifier()).commit();
    }

    // ---- what the user sees

    private AlertDialog dialog(String tag) {
        // Gives null when no fragment has the tag or its dialog is not created yet; the casts
        // assume each tagged fragment is a DialogFragment holding an AlertDialog.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    private boolean showing(String tag) {
        return dialog(tag) != null && dialog(tag).isShowing();
    }

    private String message(String tag) {
        // Throws NullPointerException when the tagged dialog is missing, so it is only used after
        // waiting for showing(tag).
        return ((TextView) dialog(tag).findViewById(android.R.id.message)).getText().toString();
    }

    private String text(int id) {
        // Reads the view even when it is hidden, unlike shows, so visibility is checked separately
        // with shown where it matters.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // isShown is true only if the view and all its ancestors are visible and attached to a
        // window.
        return activity.findViewById(id).isShown();
    }

    private boolean shows(String s) {
        return shownText(s) != null;
    }

    private TextView shownText(String s) {
        // Searches only the activity window, so text inside a dialog window is read with message
        // instead.
        return find(activity.getWindow().getDecorView(), s);
    }

    private static TextView find(View v, String s) {
        // A hidden view hides its whole subtree, so the search stops there.
        if (!v.isShown()) return null;
        // Compares the whole text exactly: a view showing Total $162.00 would not match $162.00.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        // Depth-first search that returns the first match in child order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }
}
