/*
 * Drives the add-card screen in Robolectric through its two steps, card details and then billing,
 * and checks errors, dialogs, spinners and the result intent. Country, province and card calls
 * answer asynchronously, so the helpers wait by idling the main looper in rounds. Saved cards are
 * checked by reading the studio's card list back.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.mindbodyonline.android.api.sales.SalesServer;
import com.mindbodyonline.android.api.sales.a_2;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.weldaza.fma.Application;
import com.weldaza.fma.api.ClientApiServer;
import com.weldaza.points6.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddPaymentCardActivityTest {
    /**
     * A 16-digit number whose last four, 1111, the result extras are checked against.
     */
    private static final String VISA = "4111111111111111";
    /**
     * Two years ahead keeps the expiry in the future on any run date; YEAR - 4 gives one two years
     * in the past.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 2;
    private static final String REQUIRED = "This field is required", INVALID = "Invalid card number";

    /**
     * The controller is kept so backAndRecreate can recreate the activity.
     */
    private ActivityController<AddPaymentCardActivity> controller;
    private AddPaymentCardActivity activity;

    @Before
    public void setUp() {
        // Runs before each test; tests edit SalesServer.data and add cards, so each starts from
        // what reset leaves.
        SalesServer.reset();
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never started the client API server.
        ClientApiServer.stop();
    }

    // Errors on the empty form; the number is grouped as typed; the picked date is shown; Next opens billing
    @Test
    public void cardStep() throws Exception {
        // No payment configuration and outside checkout.
        start(null, false);
        click(R.id.next_button);
        assertEquals("Please choose the expiration date", layout(R.id.add_card_expiration_et_layout).getError());
        assertEquals(INVALID, layout(R.id.credit_card_layout).getError());
        assertEquals("Please enter your full name", layout(R.id.full_name_layout).getError());

        EditText number = (EditText) activity.findViewById(R.id.credit_card_edit_text);
        // Typing one character at a time lets the grouping run on each keystroke; sixteen digits
        // end up in four groups.
        for (char c : VISA.toCharArray()) number.append(String.valueOf(c));
        assertEquals("4111 1111 1111 1111", number.getText().toString());
        type(R.id.full_name_edit_text, "Jane Doe");
        click(R.id.add_card_expiration_et);
        ShadowDialog.getLatestDialog().cancel(); // dismissed without a date, the picker opens again
        idle();
        pickExpiry(YEAR, 6);
        // The picker month is zero-based, so 6 is July and shows as 7.
        assertEquals("7/" + YEAR, text(R.id.add_card_expiration_et));
        assertNull(layout(R.id.add_card_expiration_et_layout).getError());
        click(R.id.next_button);
        assertTrue(onBillingStep());
    }

    // A type outside the accepted list opens the dialog; Continue clears the number
    @Test
    public void cardTypeNotAccepted() throws Exception {
        // Only MasterCard is accepted, so the Visa number is refused.
        start(new PaymentConfiguration(new String[]{"MasterCard"}, new ArrayList<>()), false);
        fillCard(VISA);
        click(R.id.next_button);
        AlertDialog dialog = dialog("CARD_NOT_ACCEPTED_DIALOG_TAG");
        assertEquals("Points Studio does not accept this card type. Please use another card.", message(dialog));
        // The positive button is clicked on the dialog found by its tag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", text(R.id.credit_card_edit_text));
        assertFalse(onBillingStep());
    }

    // Countries load with the device's country; a country loads its provinces or "no provinces"; required fields
    @Test
    public void billingStep() throws Exception {
        start(null, false);
        toBilling(VISA);
        Spinner country = (Spinner) activity.findViewById(R.id.country_spinner);
        Spinner state = (Spinner) activity.findViewById(R.id.state_spinner);
        assertEquals("United States", country.getSelectedItem());
        // The state spinner holds four entries for the default country.
        assertEquals(4, state.getCount());
        assertTrue(state.isEnabled());

        // Saving with the billing fields empty must leave the screen open with an error on each
        // required field.
        menu();
        assertEquals(REQUIRED, layout(R.id.address_view).getError());
        assertEquals(REQUIRED, layout(R.id.city_view).getError());
        assertEquals(REQUIRED, layout(R.id.zip_view).getError());
        // The state error is shown on the spinner's selected item view.
        assertEquals(REQUIRED, ((TextView) state.getSelectedView()).getError().toString());
        assertFalse(activity.isFinishing());

        WorldRegionCountry canada = SalesServer.data.countries.remove(1); // its provinces fail to load
        select(country, 2);
        assertTrue(until(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
        // After the failed load the country spinner goes back to position 0.
        assertEquals(0, country.getSelectedItemPosition());
        // Put back at the same index, so position 2 refers to the same country again.
        SalesServer.data.countries.add(1, canada);
        select(country, 2); // picking it again loads them
        assertTrue(until(() -> state.getCount() == 4 && state.isEnabled()));

        // A country without provinces leaves one disabled entry in the state spinner.
        select(country, 3);
        assertTrue(until(() -> "No states or provinces".equals(state.getItemAtPosition(0))));
        assertEquals(1, state.getCount());
        assertFalse(state.isEnabled());
        // No state is picked; the disabled spinner is not required.
        fillBilling(0);
        menu();
        assertNull(((TextView) state.getSelectedView()).getError());
        assertEquals("1111", result().getStringExtra("SELECTED_PAYMENT_METHOD_LAST_FOUR"));
    }

    // Without payment methods the card is stored at the studio and returned
    @Test
    public void saveAtStudio() throws Exception {
        start(new PaymentConfiguration(new String[]{"Visa"}, new ArrayList<>()), false);
        toBilling(VISA);
        fillBilling(1);
        menu();
        Intent result = result();
        assertEquals("1111", result.getStringExtra("SELECTED_PAYMENT_METHOD_LAST_FOUR"));
        // The default values are the opposite of the expected ones, so a missing extra fails the
        // check.
        assertFalse(result.getBooleanExtra("IS_STORED", true));
        assertTrue(result.getBooleanExtra("CARDS_CHANGED", false));
        // The card comes back as JSON in the result and is parsed before comparing.
        PaymentMethod card = JsonUtils.fromJson(result.getStringExtra("ADD_CARD_EXTRA"), PaymentMethod.class);
        assertEquals("1111", card.getCardLastFour());
        assertTrue(studioCards().contains(card));
    }

    // With payment methods the card goes up through the client API and is picked from the studio's list
    // by its last four (another card with the same expiry is listed first)
    @Test
    public void uploadToSubscriber() throws Exception {
        ClientApiServer.start(Application.getInstance().getSettings().getApiAddress());
        // The other card's expiry matches the one picked below: month 7 of YEAR.
        SalesServer.addCard(studio(), "5555555555554444", 7, YEAR, false);
        start(configuration(), false);
        toBilling(VISA);
        fillBilling(1);
        // Here saving goes through the save button rather than the menu item.
        click(R.id.save_button);
        PaymentMethod card = JsonUtils.fromJson(result().getStringExtra("ADD_CARD_EXTRA"), PaymentMethod.class);
        assertEquals("1111", card.getCardLastFour());
        // Month index 6 from the picker comes back as 7.
        assertEquals(7, card.getExpirationMonth());
        assertTrue(studioCards().contains(card));
    }

    // An upload the API refuses (a client it does not know) falls back to the studio
    @Test
    public void failedUploadFallsBackToStudio() throws Exception {
        ClientApiServer.start(Application.getInstance().getSettings().getApiAddress());
        start(configuration(), false);
        toBilling(VISA);
        fillBilling(1);
        RequestQueue queue = Application.getInstance().getRequestQueue();
        queue.stop(); // holds the upload until the API no longer knows the client
        click(R.id.save_button);
        assertFalse(activity.isFinishing()); // the studio is not asked first
        assertTrue(studioCards().isEmpty());
        SalesServer.data.user = JsonUtils.fromJson("{\"id\":7,\"clientId\":\"999\"}", User.class);
        // Restarting the queue sends the held upload, which now goes out for the unknown client.
        queue.start();
        PaymentMethod card = JsonUtils.fromJson(result().getStringExtra("ADD_CARD_EXTRA"), PaymentMethod.class);
        // Exactly one card, so the fallback stores it once.
        assertEquals(1, studioCards().size());
        assertTrue(studioCards().contains(card));
    }

    // Back from billing returns to the card step with its fields; recreation keeps step and fields
    @Test
    public void backAndRecreate() throws Exception {
        start(null, false);
        toBilling(VISA);
        type(R.id.address_edit_text, "1 Main St");
        activity.onBackPressed();
        assertFalse(onBillingStep());
        assertFalse(activity.isFinishing());
        assertEquals("4111 1111 1111 1111", text(R.id.credit_card_edit_text));
        click(R.id.next_button);
        assertTrue(onBillingStep());
        select((Spinner) activity.findViewById(R.id.state_spinner), 2);

        // recreate gives a new activity instance, so the field is reassigned before any lookup.
        activity = controller.recreate().get();
        idle();
        assertTrue(onBillingStep());
        assertEquals("1 Main St", text(R.id.address_edit_text));
        assertTrue(until(() -> ((Spinner) activity.findViewById(R.id.state_spinner)).getSelectedItemPosition() == 2));
        // On the billing step the menu item reads Save.
        assertEquals("Save", ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item).getTitle());
        activity.onBackPressed();
        // The card step keeps the name and expiry entered by fillCard.
        assertEquals("Jane Doe", text(R.id.full_name_edit_text));
        assertEquals("7/" + YEAR, text(R.id.add_card_expiration_et));
    }

    // In checkout the store-card box shows; unchecked, the card is kept only for this purchase
    @Test
    public void checkoutStoreCardBox() throws Exception {
        // Inside checkout.
        start(null, true);
        assertFalse(activity.findViewById(R.id.add_a_card_disclaimer).isShown());
        CheckBox box = (CheckBox) activity.findViewById(R.id.store_card_checkbox);
        assertTrue(box.isShown() && box.isChecked());
        // Unchecks the box, which starts out checked.
        box.performClick();
        toBilling(VISA);
        fillBilling(1);
        menu();
        assertFalse(result().getBooleanExtra("IS_STORED", true));
        assertTrue(studioCards().isEmpty());
    }

    // Outside checkout the disclaimer shows instead and opens the info dialog
    @Test
    public void disclaimerOpensInfo() throws Exception {
        start(null, false);
        assertFalse(activity.findViewById(R.id.store_card_checkbox).isShown());
        assertTrue(activity.findViewById(R.id.add_a_card_disclaimer).isShown());
        click(R.id.add_a_card_disclaimer);
        // The info dialog is found by its tag.
        assertTrue(message(dialog("AddACardInfoDialog")).startsWith("Cards you add are stored with your account"));
    }

    // Card rules: an unknown card type and a Luhn failure each stop the card step
    @Test
    public void rejectsUnknownTypeAndLuhnFailure() throws Exception {
        start(null, false);
        // Both numbers must stop on the card step with the same invalid-number error.
        for (String number : new String[]{"1234567812345670", "4111111111111112"}) {
            fillCard(number);
            click(R.id.next_button);
            assertFalse(onBillingStep());
            assertEquals(INVALID, layout(R.id.credit_card_layout).getError());
        }
    }

    // A card the sales API refuses (expired) shows the error and keeps the form for another try
    @Test
    public void refusedCardShowsErrorAndKeepsForm() throws Exception {
        start(null, false);
        type(R.id.full_name_edit_text, "Jane Doe");
        type(R.id.credit_card_edit_text, VISA);
        // Month index 0 is January, two years before the current year, so the card is expired.
        pickExpiry(YEAR - 4, 0);
        click(R.id.next_button);
        fillBilling(1);
        click(R.id.save_button);
        assertTrue(until(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(activity.isFinishing());
        // The save button is enabled again, so the user can retry.
        assertTrue(activity.findViewById(R.id.save_button).isEnabled());
        assertTrue(studioCards().isEmpty());
    }

    // ---- driving the screen

    private void start(PaymentConfiguration config, boolean checkout) throws InterruptedException {
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(AddPaymentCardActivity.class,
                AddPaymentCardActivity.createIntent(RuntimeEnvironment.getApplication(), config, checkout)).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() throws InterruptedException {
        // The condition is always false, so exactly five rounds run, about 50 ms plus idle time.
        until(() -> false, 5);
    }

    private static boolean until(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, about ten seconds of sleeping, before giving up.
        return until(done, 1000);
    }

    /**
     * Each round runs what is posted to the main looper, checks the condition, then sleeps 10 ms;
     * false means it timed out, and callers assert on it.
     */
    private static boolean until(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    private void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        idle();
    }

    private void menu() throws InterruptedException {
        // Clicks the toolbar menu item through the activity shadow, the same item that reads Save
        // on the billing step.
        shadowOf(activity).clickMenuItem(R.id.menu_item);
        idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private TextInputLayout layout(int id) {
        return (TextInputLayout) activity.findViewById(id);
    }

    private boolean onBillingStep() {
        // The billing step is recognised by the save button being in the view hierarchy.
        return activity.findViewById(R.id.save_button) != null;
    }

    private void select(Spinner spinner, int position) throws InterruptedException {
        spinner.setSelection(position);
        idle();
    }

    private AlertDialog dialog(String tag) throws InterruptedException {
        // Waits until the fragment is attached under the tag, then takes its AlertDialog.
        assertTrue(until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null));
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String message(AlertDialog dialog) {
        // AlertDialog shows its message in the view with the platform id message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void pickExpiry(int year, int month) throws InterruptedException {
        click(R.id.add_card_expiration_et);
        // The picker opened by the click is the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Day 1 of the given year and zero-based month.
        picker.updateDate(year, month, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void fillCard(String number) throws InterruptedException {
        type(R.id.full_name_edit_text, "Jane Doe");
        type(R.id.credit_card_edit_text, number);
        // Month index 6, shown as 7/YEAR.
        pickExpiry(YEAR, 6);
    }

    private void toBilling(String number) throws InterruptedException {
        fillCard(number);
        click(R.id.next_button);
        assertTrue(onBillingStep());
        Spinner state = (Spinner) activity.findViewById(R.id.state_spinner);
        // More than one state entry means the country's provinces have loaded.
        assertTrue(until(() -> state.getCount() > 1));
    }

    private void fillBilling(int state) throws InterruptedException {
        type(R.id.address_edit_text, "1 Main St");
        type(R.id.city_edit_text, "Springfield");
        type(R.id.zip_edit_text, "94103");
        // State 0 leaves the spinner untouched.
        if (state > 0) select((Spinner) activity.findViewById(R.id.state_spinner), state);
    }

    private Intent result() throws InterruptedException {
        // The activity finishing marks the result as set; it must be RESULT_OK.
        assertTrue(until(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static int studio() {
        return Application.getInstance().getSettings().getStudioID();
    }

    private static PaymentConfiguration configuration() throws InterruptedException {
        // The reference holds the callback's value so the condition in until can read it.
        AtomicReference<PaymentConfiguration> config = new AtomicReference<>();
        a_2.getPaymentConfiguration(studio(), config::set, null);
        assertTrue(until(() -> config.get() != null));
        return config.get();
    }

    private static List<PaymentMethod> studioCards() throws InterruptedException {
        AtomicReference<PaymentMethod[]> methods = new AtomicReference<>();
        a_2.a(studio(), methods::set, null);
        assertTrue(until(() -> methods.get() != null));
        List<PaymentMethod> cards = new ArrayList<>();
        // Only the credit-card entries of the returned methods are kept.
        for (PaymentMethod m : methods.get()) if (m.isCreditCard()) cards.add(m);
        return cards;
    }
}
