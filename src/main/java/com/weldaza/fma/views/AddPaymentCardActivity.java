/*
 * Collects a payment card in two steps inside one container. The card form takes the name, the
 * number and an expiration date from a date picker, and the billing form takes country and state
 * spinners, address, city and ZIP; showCardForm and showBillingForm swap them and isBillingStep
 * tracks which one is showing. Next validates the card fields and, when an accepted-type list came
 * in the intent, checks the card against it before switching; Save validates the billing fields
 * and calls submitCard. submitCard builds a ConnectCreditCardPaymentAddRequest and sends it either
 * through addCreditCard, which updates the client record and then looks for the new card among the
 * returned payment methods, or directly through a_2.a when uploadToSubscriber is off. On success
 * the activity finishes with the card's last four digits and the payment method as JSON in its
 * result, and field text, spinner positions, the current step and the intent flags are kept in the
 * instance state.
 */
package com.weldaza.fma.views;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.request.AddClientRequest;
import com.weldaza.fma.domain.view.AddCardPresenter;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.util.AnalyticsLogger;
import com.weldaza.fma.util.CalendarUtils;
import com.weldaza.fma.util.DialogFactory;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.DrawableUtils;
import com.weldaza.fma.util.EditTextUtils;
import com.weldaza.fma.util.KeyboardUtils;
import com.weldaza.fma.util.NumberUtils;
import com.weldaza.fma.views.fragments.dialogs.ActionDialog;
import com.weldaza.points6.R;
import com.mindbodyonline.android.api.sales.a_2;
import com.mindbodyonline.android.api.sales.b.b_2;
import com.mindbodyonline.android.api.sales.model.payments.Address;
import com.mindbodyonline.android.api.sales.model.payments.BillingInfo;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.ConnectCreditCardPaymentAddRequest;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.android.util.time.FastDateFormat;
import com.mindbodyonline.connect.utils.f;
import com.mindbodyonline.data.a.a.a.e;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity presenting UI where a credit card can be added.
 */
public class AddPaymentCardActivity extends FMAActionBarActivity implements AddCardPresenter.CardPresenterView {

    /**
     * Prefix for the saved-state keys below, so they cannot clash with other entries in the same
     * Bundle.
     */
    private static final String CLASS_NAME = AddPaymentCardActivity.class.getCanonicalName();

    /**
     * Keys for the card step's saved values. restoreFieldsFromBundle reads them before any view
     * exists, and the setup methods later push them into the new views with setText.
     */
    private static final String KEY_FULL_NAME = CLASS_NAME + ".SIS_FULL_NAME";
    private static final String KEY_CREDIT_CARD = CLASS_NAME + ".SIS_CREDIT_CARD";
    private static final String KEY_EXPIRATION_DATE = CLASS_NAME + ".SIS_EXPIRATION_DATE";
    private static final String KEY_STORE_CARD_CHECKED = CLASS_NAME + ".SIS_STORE_CARD_CHECKED";

    /**
     * Billing step keys. Country and state are saved as spinner positions, not as codes, and are
     * written only when a position was read, so restore can tell "no value" apart by containsKey.
     */
    private static final String KEY_COUNTRY = CLASS_NAME + ".SIS_COUNTRY";
    private static final String KEY_ADDRESS = CLASS_NAME + ".SIS_ADDRESS";
    private static final String KEY_CITY = CLASS_NAME + ".SIS_CITY";
    private static final String KEY_STATE = CLASS_NAME + ".SIS_STATE";
    private static final String KEY_ZIP = CLASS_NAME + ".SIS_ZIP";

    /**
     * Whether the billing form was showing. onCreate uses it to pick the form to show, and
     * onCreateOptionsMenu uses it to title the toolbar action.
     */
    private static final String KEY_IN_BILLING_INFO = CLASS_NAME + ".SIS_IN_BILLING_INFO";

    /**
     * Pattern of the expiration field text, so month 3 of 2027 shows as "3/2027". submitCard
     * splits this text on "/" into month and year, so the pattern and that split must stay in
     * agreement.
     */
    public static final FastDateFormat EXPIRATION_FORMAT = FastDateFormat.a("M/yyyy");

    /**
     * Kept across configuration changes through onRetainCustomNonConfigurationInstance; attached
     * to this view in onResume and detached in onStop.
     */
    private AddCardPresenter presenter;
    private LayoutInflater layoutInflater;
    private ViewGroup mainView;
    /**
     * Each form is inflated once in onCreate and then moved in and out of mainView, so typed text
     * survives a change of step.
     */
    private ViewGroup cardView;
    private ViewGroup billingInfoView;

    private EditText fullNameEditText;
    private TextInputLayout fullNameLayout;
    private EditText cardNumberEditText;
    private TextInputLayout cardNumberLayout;
    private EditText expirationEditText;
    private TextInputLayout expirationLayout;
    private CheckBox storeCardCheckBox;

    private Spinner countrySpinner;
    private TextInputLayout addressLayout;
    private EditText addressEditText;
    private TextInputLayout cityLayout;
    private EditText cityEditText;
    private TextInputLayout zipLayout;
    private EditText zipEditText;
    private Spinner stateSpinner;
    private TextView saveButton;

    /**
     * Error icon for field errors. Its bounds are set in onCreate because TextView.setError with a
     * drawable needs bounds already set on it.
     */
    private Drawable hazardDrawable;
    /**
     * Null until onCreateOptionsMenu runs, which is why showBillingForm and showCardForm check it
     * before retitling.
     */
    private MenuItem menuNextItem;
    /**
     * Starts true, so a fresh checkout shows the store checkbox ticked; a restore replaces it with
     * the saved value.
     */
    private boolean storeCard = true;
    private boolean isBillingStep = false;
    private String fullName;
    private String cardNumber;
    private String expirationDate;
    /**
     * Card types allowed by the payment configuration. A null value makes onNextPressed skip the
     * type check.
     */
    private String[] acceptedCards;

    /**
     * Codes from the spinner listeners, sent in the billing address. readFieldsIntoState does not
     * touch them; only the selection listeners and loadStates set them.
     */
    private String countryCode;
    private String stateCode;
    private String address;
    private String city;
    private String zip;
    private List<WorldRegionCountry> countries;
    private List<WorldRegionProvince> provinces;
    private ArrayAdapter<String> countryAdapter;
    private ArrayAdapter<String> stateAdapter;
    /**
     * Spinner positions counting the placeholder at 0. Null means nothing saved, which lets the
     * country spinner use its default and the state spinner start at the placeholder.
     */
    private Integer countryIndex;
    private Integer stateIndex;

    private boolean isCheckout;
    /**
     * When true, submitCard goes through addCreditCard. It is turned off there when the client
     * update reports no success, so the retry takes the direct path.
     */
    private boolean uploadToSubscriber;
    private int studioId;
    private User user;

    private DialogHelper dialogHelper;

    /**
     * The client update in flight. addCreditCard cancels it before starting another, and both of
     * its callbacks clear it.
     */
    private AddClientRequest pendingRequest;

    /**
     * Builds the launch intent. Without a config or card rules the accepted list is null;
     * getStringArrayExtra then returns null in onCreate, so no type check runs.
     * UPLOAD_TO_SUBSCRIBER is the negation of f.a over the configuration's payment methods and is
     * put only when a config exists, otherwise onCreate falls back to false.
     */
    public static Intent createIntent(Context context, PaymentConfiguration config, boolean isCheckout) {
        String[] acceptedCards = null;

        if (config != null && config.getCreditCardRules() != null) {
            acceptedCards = config.getCreditCardRules().getCreditCardTypesAccepted();
        }

        Intent intent = new Intent(context, AddPaymentCardActivity.class)
                .putExtra("IS_CHECKOUT", isCheckout)
                .putExtra("ACCEPTED_CARDS", acceptedCards);

        if (config != null) {
            intent.putExtra("UPLOAD_TO_SUBSCRIBER", !f.a(config.getPaymentMethods()));
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring comes first because the setup methods below copy these values into the new
        // views, and countryIndex and stateIndex steer the spinner selections.
        restoreFieldsFromBundle(savedInstanceState);

        // A presenter kept from before a rotation is reused. A new one is made only when nothing
        // was retained, such as on a first launch.
        presenter = (AddCardPresenter) getLastCustomNonConfigurationInstance();
        if(presenter == null) {
            presenter = new AddCardPresenter();
        }

        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.activity_add_payment_card);

        mainView = findViewById(R.id.main_view);
        // LayoutTransition animates the swap between the card and billing forms when views are
        // removed and added.
        mainView.setLayoutTransition(new LayoutTransition());

        hazardDrawable = ContextCompat.getDrawable(this, R.drawable.hazard);
        hazardDrawable.setBounds(0, 0, hazardDrawable.getIntrinsicWidth(), hazardDrawable.getIntrinsicHeight());

        user = com.mindbodyonline.data.a.a_2.b();
        studioId = Application.getInstance().getSettings().getStudioID();

        // After a restore, isCheckout already holds the saved value, which then serves as the
        // default if the extra is absent.
        isCheckout = getIntent().getBooleanExtra("IS_CHECKOUT", isCheckout);
        // A restored value wins here, as the fallback in addCreditCard may have turned it off.
        if (savedInstanceState == null) {
            uploadToSubscriber = getIntent().getBooleanExtra("UPLOAD_TO_SUBSCRIBER", false);
        }
        if (getIntent().hasExtra("ACCEPTED_CARDS")) {
            acceptedCards = getIntent().getStringArrayExtra("ACCEPTED_CARDS");
        }

        // setupCardFields adds cardView to mainView, and setupBillingFields only builds the
        // billing form, so the show call at the end picks the restored step.
        setupToolbar();
        setupCardFields();
        setupBillingFields();
        if (isBillingStep) {
            showBillingForm();
        } else {
            showCardForm();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.attachView(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.detachView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.one_action_menu, menu);
        menuNextItem = menu.findItem(R.id.menu_item);
        // A screen recreated on the billing step keeps its Save action
        menuNextItem.setTitle(isBillingStep ? R.string.save_button_text : R.string.next);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = super.onOptionsItemSelected(item);
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            case R.id.menu_item:
                // The action's meaning comes from its current title. The "next" text runs card
                // validation and the step change, and the save text validates the billing fields
                // before submitting. Other items return whatever the superclass reported.
                if (menuNextItem.getTitle().equals(getResources().getString(R.string.next))) {
                    onNextPressed();
                } else if (menuNextItem.getTitle().equals(getResources().getString(R.string.save_button_text))) {
                    if (validateBillingFields()) {
                        submitCard();
                    }
                }
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        // On the card step the activity just finishes; on the billing step showCardForm adds the
        // card form back after this clear.
        mainView.removeAllViews();
        if (isBillingStep) {
            showCardForm();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // Hides the keyboard on each call to finish, including the one from
        // finishWithPaymentMethod after a successful submit.
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        super.finish();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return presenter;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current view contents are pulled into the fields first; otherwise the Bundle would
        // get the last restored values rather than what the user typed since.
        readFieldsIntoState();

        outState.putString(KEY_FULL_NAME, fullName);
        outState.putString(KEY_CREDIT_CARD, cardNumber);
        outState.putString(KEY_EXPIRATION_DATE, expirationDate);
        outState.putBoolean(KEY_STORE_CARD_CHECKED, storeCard);

        // Spinner positions are written only when they were read, so a later restore leaves them
        // null when absent.
        if (countryIndex != null) outState.putInt(KEY_COUNTRY, countryIndex);
        outState.putString(KEY_ADDRESS, address);
        outState.putString(KEY_CITY, city);
        outState.putString(KEY_ZIP, zip);
        if (stateIndex != null) outState.putInt(KEY_STATE, stateIndex);

        outState.putBoolean(KEY_IN_BILLING_INFO, isBillingStep);

        // The intent flags are saved as well, because uploadToSubscriber can change after launch
        // and the saved value must win over the extra.
        outState.putBoolean("IS_CHECKOUT", isCheckout);
        outState.putBoolean("UPLOAD_TO_SUBSCRIBER", uploadToSubscriber);
        outState.putStringArray("ACCEPTED_CARDS", acceptedCards);
    }

    /**
     * Each view is checked for null because a save can come before both forms are built.
     */
    private void readFieldsIntoState() {
        if (fullNameEditText != null) fullName = fullNameEditText.getText().toString();
        if (cardNumberEditText != null) cardNumber = cardNumberEditText.getText().toString();
        if (expirationEditText != null) expirationDate = expirationEditText.getText().toString();
        if (storeCardCheckBox != null) storeCard = storeCardCheckBox.isChecked();
        // Positions count the placeholder, so the third country in the list is position 3.
        if (countrySpinner != null) countryIndex = countrySpinner.getSelectedItemPosition();
        if (addressEditText != null) address = addressEditText.getText().toString();
        if (cityEditText != null) city = cityEditText.getText().toString();
        if (zipEditText != null) zip = zipEditText.getText().toString();
        if (stateSpinner != null) stateIndex = stateSpinner.getSelectedItemPosition();
    }

    private void restoreFieldsFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            fullName = savedInstanceState.getString(KEY_FULL_NAME);
            cardNumber = savedInstanceState.getString(KEY_CREDIT_CARD);
            expirationDate = savedInstanceState.getString(KEY_EXPIRATION_DATE);
            // onSaveInstanceState writes this key on each save, so the false default of getBoolean
            // is not reached on a real restore.
            storeCard = savedInstanceState.getBoolean(KEY_STORE_CARD_CHECKED);

            if (savedInstanceState.containsKey(KEY_COUNTRY))
                countryIndex = savedInstanceState.getInt(KEY_COUNTRY);
            address = savedInstanceState.getString(KEY_ADDRESS);
            city = savedInstanceState.getString(KEY_CITY);
            zip = savedInstanceState.getString(KEY_ZIP);
            if (savedInstanceState.containsKey(KEY_STATE))
                stateIndex = savedInstanceState.getInt(KEY_STATE);

            // onCreate then reads IS_CHECKOUT from the intent with this value as the default.
            isCheckout = savedInstanceState.getBoolean("IS_CHECKOUT", false);
            uploadToSubscriber = savedInstanceState.getBoolean("UPLOAD_TO_SUBSCRIBER", false);
            acceptedCards = savedInstanceState.getStringArray("ACCEPTED_CARDS");

            isBillingStep = savedInstanceState.getBoolean(KEY_IN_BILLING_INFO);
        }
    }

    private void setupToolbar() {
        // The toolbar from the layout becomes the action bar. Its up arrow reaches
        // onOptionsItemSelected as android.R.id.home and goes through onBackPressed.
        setSupportActionBar(findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.please_add_payment_method));
        }

    }

    /*****************************************
     * View generation and management methods
     *****************************************/

    private void setupCardFields() {
        // cardView is attached to mainView before the lookups below, which is why they can use the
        // activity's findViewById. The billing views are looked up through billingInfoView
        // instead, because that view is not attached yet.
        cardView = (ViewGroup) layoutInflater.inflate(R.layout.add_payment_card_view, mainView, false);

        mainView.addView(cardView);

        fullNameEditText = findViewById(R.id.full_name_edit_text);
        fullNameLayout = findViewById(R.id.full_name_layout);
        cardNumberEditText = findViewById(R.id.credit_card_edit_text);
        cardNumberLayout = findViewById(R.id.credit_card_layout);
        expirationEditText = findViewById(R.id.add_card_expiration_et);
        expirationLayout= findViewById(R.id.add_card_expiration_et_layout);
        storeCardCheckBox = findViewById(R.id.store_card_checkbox);
        final TextView storeCardDisclaimer = findViewById(R.id.add_a_card_disclaimer);
        // A tinted info icon is placed after the disclaimer text; tapping the disclaimer opens an
        // info dialog.
        Drawable infoDrawable = DrawableUtils.getTintedDrawable(this, R.drawable.ic_mb_info_24dp_green, R.color.primaryAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(storeCardDisclaimer, null, null, infoDrawable, null);

        // Name field
        fullNameLayout.setErrorEnabled(true);
        fullNameLayout.setHint(getResources().getString(R.string.name_on_card));
        DialogFactory.resetError(fullNameLayout, fullNameEditText);
        fullNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Next moves focus from the name to the card number and clears any
                // name error.
                if (actionId==EditorInfo.IME_ACTION_NEXT){
                    fullNameEditText.clearFocus();
                    cardNumberEditText.requestFocus();
                    DialogFactory.resetError(fullNameLayout, fullNameEditText);
                    return true;
                }
                return false;
            }
        });
        // The listener returns true and so consumes the touch, which is why it must request focus
        // and open the keyboard itself.
        fullNameEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                fullNameEditText.requestFocus();
                KeyboardUtils.showKeyboard(getBaseContext(), v);
                DialogFactory.resetError(fullNameLayout, fullNameEditText);
                return true;
            }
        });
        fullNameEditText.setText(fullName);

        // Credit card field
        cardNumberLayout.setErrorEnabled(true);
        cardNumberLayout.setHint(getResources().getString(R.string.card_number_hint));
        DialogFactory.resetError(cardNumberLayout, cardNumberEditText);
        cardNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next hides the keyboard and clicks the expiration field. Its click listener runs
                // the focus cycle that opens the date picker.
                if (actionId==EditorInfo.IME_ACTION_NEXT){
                    KeyboardUtils.hideKeyboard(getBaseContext(), v);
                    cardNumberEditText.clearFocus();
                    cardNumberEditText.getBackground().clearColorFilter();
                    cardNumberLayout.setError(null);
                    expirationEditText.performClick();
                    return true;
                }
                return false;
            }
        });
        // Gaining focus clears the number's error tint and message and shows the keyboard.
        cardNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    KeyboardUtils.showKeyboard(getBaseContext(), v);
                    cardNumberEditText.getBackground().clearColorFilter();
                    cardNumberLayout.setError(null);
                }
            }
        });
        // The type checks, the request and the last four digits all read the number through
        // getCardNumberDigits, which removes spaces from this field's text.
        EditTextUtils.addCardNumberFormatting(cardNumberEditText);
        cardNumberEditText.setText(cardNumber);

        // Expiration field
        expirationLayout.setErrorEnabled(true);
        expirationLayout.setHint(getResources().getString(R.string.exp_date_placeholder));
        DialogFactory.resetError(expirationLayout, expirationEditText);
        // The same click path is used by the card number's Next action.
        expirationEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The focus listener disables the field (no typing into it) once it has focus; a
                // disabled view could not take the focus that opens the picker (API 26+).
                // Clearing focus and then requesting it again makes the focus listener fire even
                // if the field already had focus.
                expirationEditText.clearFocus();
                expirationEditText.requestFocus();
            }
        });
        // On focus the field is disabled so keyboard input cannot reach it, and then the picker
        // opens. Only a picked date or a cancelled picker enables the field again.
        expirationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    expirationEditText.setEnabled(false);
                    KeyboardUtils.hideKeyboard(getBaseContext(), view);
                    DialogFactory.resetError(expirationLayout, expirationEditText);
                    expirationEditText.requestFocus();
                    showExpirationDatePicker(R.string.expiration_date);
                }
            }
        });
        expirationEditText.setText(expirationDate);

        // The in-form Next button does the same as the toolbar's next action.
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextPressed();
            }
        });

        // Store card checkbox is shown during checkout, the disclaimer otherwise
        storeCardCheckBox.setVisibility(isCheckout ? View.VISIBLE : View.GONE);
        storeCardDisclaimer.setVisibility(!isCheckout ? View.VISIBLE : View.GONE);
        // Outside checkout the hidden box is unchecked. finishWithPaymentMethod then reports
        // IS_STORED false, and the request's last argument is false.
        storeCardCheckBox.setChecked(isCheckout && storeCard);
        storeCardDisclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFactory.getInfoDialog(getSupportFragmentManager(), "AddACardInfoDialog")
                        .showDialog(getSupportFragmentManager());
            }
        });
    }

    /**
     * Invalid input leaves the user on the card form with the errors shown. Valid input goes to
     * the accepted-type check when a list exists, and otherwise straight to the billing step.
     */
    private void onNextPressed() {
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        if (!validateCardFields()) {
            fullNameEditText.clearFocus();
            cardNumberEditText.clearFocus();
            KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        } else {
            if (acceptedCards != null) {
                checkCardAccepted();
            } else {
                validateAndShowBilling();
            }
        }
    }

    /**
     * Compares the value b_2.b returns for the digits with each accepted entry, ignoring case, and
     * the first match moves on to billing. With no match, a dialog naming the studio from the
     * settings appears. Its positive button clears the card number so another card can be entered,
     * and both buttons dismiss it with state loss allowed.
     */
    private void checkCardAccepted() {
        for (String accepted : acceptedCards) {
            if (accepted.equalsIgnoreCase(b_2.b(getCardNumberDigits(), false))) {
                validateAndShowBilling();
                return;
            }
        }
        String studio = Application.getInstance().getSettings().getStudio();
        ActionDialog dialog = new ActionDialog<>()
                .message(getString(R.string.pos_card_not_accepted_message, studio))
                .positiveButtonText(R.string.button_continue)
                .cancelable(true)
                .dialogTag("CARD_NOT_ACCEPTED_DIALOG_TAG");
        dialog.setPositiveListener(new ActionDialog.OnButtonClickListener() {
            @Override
            public void onClick(ActionDialog fragment, View view) {
                cardNumberEditText.setText("");
                fragment.dismissAllowingStateLoss();
            }
        });
        dialog.setNegativeListener(new ActionDialog.OnButtonClickListener() {
            @Override
            public void onClick(ActionDialog fragment, View view) {
                fragment.dismissAllowingStateLoss();
            }
        });
        dialog.show(getSupportFragmentManager(), "CARD_NOT_ACCEPTED_DIALOG_TAG");
    }

    /**
     * Built while billingInfoView is detached, so lookups go through it; it enters mainView only
     * in showBillingForm.
     */
    private void setupBillingFields() {
        billingInfoView = (ViewGroup) layoutInflater.inflate(R.layout.add_new_billing_info_view, mainView, false);

        countrySpinner = billingInfoView.findViewById(R.id.country_spinner);
        addressLayout = billingInfoView.findViewById(R.id.address_view);
        addressEditText = billingInfoView.findViewById(R.id.address_edit_text);
        cityLayout = billingInfoView.findViewById(R.id.city_view);
        cityEditText = billingInfoView.findViewById(R.id.city_edit_text);
        zipLayout = billingInfoView.findViewById(R.id.zip_view);
        zipEditText = billingInfoView.findViewById(R.id.zip_edit_text);
        stateSpinner = billingInfoView.findViewById(R.id.state_spinner);
        saveButton = billingInfoView.findViewById(R.id.save_button);

        // State adapter must exist before the country selection loads the states into it
        setupStateSpinner();
        setupCountrySpinner();

        setupAddressFields();
        setupCityFields();
        setupZipFields();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The in-form Save button does the same as the toolbar's save action: validate,
                // then submit.
                if (validateBillingFields()) submitCard();
            }
        });
    }

    /**
     * Starts the state list with only the placeholder. Real entries arrive from loadStates once a
     * country is selected.
     */
    private void setupStateSpinner() {
        final List<String> states = new ArrayList<>();
        provinces = new ArrayList<>();
        states.add(getResources().getString(R.string.stateprovince_placeholder));
        for(WorldRegionProvince province : provinces) {
            states.add(province.getName());
        }

        stateAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_closed_light_black_thin, states) {
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                // Position 0 holds the placeholder. In the open list it is replaced by a hidden
                // zero-height view, so it shows only in the closed spinner.
                return position == 0 ? createEmptyDropDownView() : createDropDownView(states.get(position));
            }
        };
        stateAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_light_black_thin);
        stateSpinner.setAdapter(stateAdapter);
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A null view or position 0 is ignored, and stateCode keeps its last value.
                // Otherwise the position is offset by one into provinces, so position 2 reads
                // provinces.get(1).
                if (view != null && position != 0) {
                    stateCode = provinces.get(position - 1).getCode();
                    ((TextView) view).setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_1, null));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Countries come from e.b().e(). If that list is empty, the presenter is asked to load them,
     * and the spinner shows only a loading entry until onCountriesLoaded refills the adapter.
     */
    private void setupCountrySpinner() {
        final List<String> countryNames = new ArrayList<>();
        countries = e.b().e();

        if (countries.isEmpty()) {
            presenter.loadCountries();
            countryNames.add(getResources().getString(R.string.progress_dialog_loading_message));
        } else {
            countryNames.add(getResources().getString(R.string.country_placeholder));
            for (WorldRegionCountry country : countries) {
                countryNames.add(country.toString());
            }
        }

        countryAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_closed_light_black_thin, countryNames) {
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                return position == 0 ? createEmptyDropDownView() : createDropDownView(countryNames.get(position));
            }
        };
        countryAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_light_black_thin);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // countryIndex holds the position from the last save or restore. Choosing a
                // different position drops the saved state position, so loadStates starts the new
                // list at the placeholder instead of an index meant for another country.
                if (countryIndex != null) {
                    if (position != countryIndex) stateIndex = null;
                }
                // As with states, index 0 is the placeholder, so position N maps to
                // countries.get(N - 1). That country's code is kept for the address, and its
                // provinces are fetched.
                if (view != null && position != 0) {
                    WorldRegionCountry country = countries.get(position - 1);
                    countryCode = country.getCode();
                    loadStates(country);
                    ((TextView) view).setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_1, null));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Without a saved position, the default is the index e.b gives for the list plus one for
        // the placeholder. A saved position is used as is, because it already counts the
        // placeholder.
        countrySpinner.setSelection(countryIndex == null ? e.b(countries) + 1 : countryIndex);
    }

    /**
     * The keyboard's Next moves from address to city. Any focus change clears the error, and the
     * restored text is set last.
     */
    private void setupAddressFields() {
        addressLayout.setErrorEnabled(true);
        addressLayout.setHint(getResources().getString(R.string.address_placeholder));
        DialogFactory.resetError(addressLayout, addressEditText);
        addressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId==EditorInfo.IME_ACTION_NEXT){
                    addressEditText.clearFocus();
                    cityEditText.requestFocus();
                    DialogFactory.resetError(addressLayout, addressEditText);
                    return true;
                }
                return false;
            }
        });
        addressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                DialogFactory.resetError(addressLayout, addressEditText);
            }
        });
        addressEditText.setText(address);
    }

    /**
     * Same pattern as the address field: Next moves to the ZIP field's layout, and focus changes
     * clear the error.
     */
    private void setupCityFields() {
        cityLayout.setErrorEnabled(true);
        cityLayout.setHint(getResources().getString(R.string.city_placeholder));
        DialogFactory.resetError(cityLayout, cityEditText);
        cityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId==EditorInfo.IME_ACTION_NEXT){
                    cityEditText.clearFocus();
                    zipLayout.requestFocus();
                    DialogFactory.resetError(cityLayout, cityEditText);
                    return true;
                }
                return false;
            }
        });
        cityEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                DialogFactory.resetError(cityLayout, cityEditText);
            }
        });
        cityEditText.setText(city);
    }

    private void setupZipFields() {
        zipLayout.setErrorEnabled(true);
        zipLayout.setHint(getResources().getString(R.string.zipcode_placeholder));
        DialogFactory.resetError(zipLayout, zipEditText);
        zipEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next on ZIP opens the state spinner instead of moving focus. loadStates relabels
                // this action as Done when a country has no provinces.
                if (actionId==EditorInfo.IME_ACTION_NEXT){
                    stateSpinner.performClick();
                    KeyboardUtils.hideKeyboard(getBaseContext(), v);
                    DialogFactory.resetError(zipLayout, zipEditText);
                    return true;
                }
                return false;
            }
        });
        zipEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                DialogFactory.resetError(zipLayout, zipEditText);
            }
        });
        zipEditText.setText(zip);
    }

    /**
     * Shows a loading entry and disables the state spinner while e.b().a fetches the provinces for
     * the given country. The callbacks fill the adapter captured in the local variable.
     */
    private void loadStates(WorldRegionCountry country) {
        final ArrayAdapter<String> adapter = stateAdapter;
        adapter.clear();
        adapter.add(getString(R.string.progress_dialog_loading_message));
        adapter.notifyDataSetChanged();

        stateSpinner.setEnabled(false);
        e.b().a(country, new Response.Listener<List<WorldRegionProvince>>() {
            @Override
            public void onResponse(List<WorldRegionProvince> provinceList) {
                adapter.clear();
                // With no provinces, the spinner stays disabled with a message as its only entry;
                // validateBillingFields accepts that entry in place of a state.
                if(provinceList == null || provinceList.size() == 0) {
                    stateSpinner.setEnabled(false);
                    zipEditText.setImeActionLabel(getResources().getString(R.string.done), EditorInfo.IME_ACTION_DONE);
                    adapter.add(getResources().getString(R.string.no_provinces_message));
                } else {
                    // provinces is replaced by a copy in the order the names are added below, so
                    // the state listener's position - 1 lookup finds the matching province.
                    provinces = new ArrayList<>();
                    provinces.addAll(provinceList);
                    zipEditText.setImeActionLabel(getResources().getString(R.string.next), EditorInfo.IME_ACTION_NEXT);
                    zipLayout.invalidate();

                    stateSpinner.setEnabled(true);
                    adapter.add(getResources().getString(R.string.stateprovince_placeholder));
                    // stateCode is reset so a code from an earlier country is not carried into
                    // this one's address.
                    stateCode = "";
                    for (WorldRegionProvince province : provinces) {
                        adapter.add(province.getName());
                    }
                    // stateIndex is null after a country change, so this lands on the placeholder.
                    // After a restore with the same country it reselects the saved province.
                    stateSpinner.setSelection(stateIndex == null ? 0 : stateIndex);
                }
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The loading entry gives way to the placeholder, and the country to its own, so
                // picking the country again asks for its provinces again.
                adapter.clear();
                adapter.add(getResources().getString(R.string.stateprovince_placeholder));
                adapter.notifyDataSetChanged();
                countrySpinner.setSelection(0);
                onError(error);
            }
        });
    }

    /**
     * Returned for the placeholder row. Zero height and GONE keep it out of sight in the open
     * dropdown.
     */
    private TextView createEmptyDropDownView() {
        TextView emptyView = new TextView(this);
        emptyView.setHeight(0);
        emptyView.setVisibility(View.GONE);
        return emptyView;
    }

    /**
     * A new row view is inflated for each call; convertView is not reused.
     */
    private TextView createDropDownView(String text) {
        TextView finalView =
                (TextView) LayoutInflater.from(this).inflate(R.layout.simple_spinner_dropdown_light_black_thin, null);
        finalView.setText(text);
        return finalView;
    }

    /**
     * Runs card validation again before switching. This matters when the call comes from the
     * accepted-type check, which does not validate.
     */
    private void validateAndShowBilling() {
        fullNameEditText.clearFocus();
        cardNumberEditText.clearFocus();
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        if (validateCardFields()) showBillingForm();
    }

    /**
     * isBillingStep set here drives submitCard's address, validateBillingFields, back handling and
     * the saved state.
     */
    private void showBillingForm() {
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        mainView.removeAllViews();
        mainView.addView(billingInfoView);
        isBillingStep = true;
        if (menuNextItem != null) {
            menuNextItem.setTitle(getResources().getString(R.string.save_button_text));
        }
    }

    /**
     * Returning to the card step retitles the action to "next", so the toolbar action validates
     * the card again.
     */
    private void showCardForm() {
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        mainView.removeAllViews();
        mainView.addView(cardView);
        isBillingStep = false;
        if (menuNextItem != null) {
            menuNextItem.setTitle(getResources().getString(R.string.next));
        }
    }

    /**
     * Reads each value from the views at send time. For example, "4/2028" gives expMonth 4 and
     * expYear 2028, and digits "4111111111111111" give lastFour "1111". The split relies on the
     * "M/yyyy" text the date picker writes.
     */
    private void submitCard() {
        showProgress();
        String fullName = fullNameEditText.getText().toString();
        String cardNumber = getCardNumberDigits();
        int expMonth = NumberUtils.parseInt(expirationEditText.getText().toString().split("/")[0]);
        int expYear= NumberUtils.parseInt(expirationEditText.getText().toString().split("/")[1]);
        final String lastFour = getCardNumberDigits().substring(getCardNumberDigits().length() - 4);

        Address address = new Address();
        // The address is filled only on the billing step; otherwise BillingInfo carries an empty
        // Address.
        if (isBillingStep) {
            address.setStreet(addressEditText.getText().toString());
            address.setCity(cityEditText.getText().toString());
            address.setPostalCode(zipEditText.getText().toString());
            address.setStateCode(stateCode);
            address.setCountryCode(countryCode);
        }

        BillingInfo billingInfo = new BillingInfo();
        billingInfo.setName(fullName);
        billingInfo.setAddress(address);

        // Two arguments come from b_2.b and b_2.a applied to the digits. The last argument is true
        // only during checkout with the store box unticked.
        final ConnectCreditCardPaymentAddRequest request = new ConnectCreditCardPaymentAddRequest(
                cardNumber,
                b_2.b(cardNumber, false),
                expMonth,
                expYear,
                billingInfo,
                b_2.a(cardNumber, true) == 5,
                isCheckout && !storeCardCheckBox.isChecked());

        // Both listeners are shared by the two send paths. Failure hides the progress, shows a
        // generic toast and logs the event with Error true; success hides the progress, finishes
        // with the result and logs Error false.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                Toast.makeText(getApplicationContext(), getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
                AnalyticsLogger.getInstance().logEvent("(POS) | User added credit card",
                        new Object[]{"Is during checkout", isCheckout, "Is temporary", request.isTemporarilyStore(),
                        "Is exchange card", request.isExchangeCard(), "Card type", request.getCardType(),
                        "Is subscriber upload", uploadToSubscriber, "Error", true});
            }
        };

        Response.Listener<PaymentMethod> successListener = new Response.Listener<PaymentMethod>() {
            @Override
            public void onResponse(PaymentMethod response) {
                hideProgress();
                finishWithPaymentMethod(lastFour, response);
                AnalyticsLogger.getInstance().logEvent("(POS) | User added credit card",
                        new Object[]{"Is during checkout", isCheckout, "Is temporary", request.isTemporarilyStore(),
                        "Is exchange card", request.isExchangeCard(), "Card type", request.getCardType(),
                        "Is subscriber upload", uploadToSubscriber, "Error", false});
            }
        };

        // The subscriber path uses addCreditCard; otherwise the request goes to a_2.a with the
        // studio id.
        if (uploadToSubscriber) {
            addCreditCard(request, successListener, errorListener);
        } else {
            a_2.a(studioId, request, successListener, errorListener);
        }
    }

    /**
     * Converts the request for the client update. The month is zero-padded with "%02d", so 4
     * becomes "04", and the year is written as plain digits. The last-four field receives the
     * request's card number, and addCreditCard later takes its final four characters when
     * matching.
     */
    private ClientCreditCard toClientCreditCard(ConnectCreditCardPaymentAddRequest request) {
        ClientCreditCard clientCreditCard = new ClientCreditCard();
        clientCreditCard.setExpMonth(String.format(Locale.US, "%02d", request.getExpirationMonth()));
        clientCreditCard.setExpYear(String.format(Locale.US, "%d", request.getExpirationYear()));
        clientCreditCard.setLastFour(request.getCardNumber());
        clientCreditCard.setCardHolder(request.getBillingInfo().getName());
        clientCreditCard.setAddress(TextUtils.join(",", request.getBillingInfo().getAddress().getStreet()));
        clientCreditCard.setCity(request.getBillingInfo().getAddress().getCity());
        String countryCode = request.getBillingInfo().getAddress().getCountryCode();
        String stateCode = request.getBillingInfo().getAddress().getStateCode();
        // Outside "US" and "CA" the state is sent as "OU"
        if(!"US".equalsIgnoreCase(countryCode) && !"CA".equalsIgnoreCase(countryCode)){
            stateCode = "OU";
        }
        clientCreditCard.setState(stateCode);
        clientCreditCard.setPostalCode(request.getBillingInfo().getAddress().getPostalCode());
        return clientCreditCard;
    }

    /**
     * Sends the card inside a client update, then confirms it by finding it among the payment
     * methods returned afterward. A failed update, a null list or no matching method all report
     * through errorListener with a null error. An update without success turns uploadToSubscriber
     * off and calls submitCard again, which then takes the direct path.
     */
    public void addCreditCard(final ConnectCreditCardPaymentAddRequest request, final Response.Listener<PaymentMethod> successListener, final Response.ErrorListener errorListener) {
        setProgressVisible(true);

        if (pendingRequest != null) {
            pendingRequest.cancel();
        }

        Client client = new Client();
        // The client id comes from the credentials manager's client info; only the card is
        // attached to this client.
        client.setId(getCredentialsManager().getClientInfo().getClientId());

        final ClientCreditCard card = toClientCreditCard(request);
        client.setClientCreditCard(card);

        Map<String, String> fields = new HashMap<>();
        // The fields map carries the single key "ClientCreditCard" with an empty value alongside
        // the client.
        fields.put("ClientCreditCard", "");

        pendingRequest = new AddClientRequest(client, fields, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pendingRequest = null;
                errorListener.onErrorResponse(null);
            }
        }, new Response.Listener<AddOrUpdateClientResponse>() {
            @Override
            public void onResponse(AddOrUpdateClientResponse response) {
                if (response.isSuccess()) {
                    a_2.a(studioId, new Response.Listener<PaymentMethod[]>() {
                        @Override
                        public void onResponse(PaymentMethod[] paymentMethods) {
                            boolean success = false;
                            if (paymentMethods != null) {
                                // Matching needs at least four characters of stored number. A
                                // method matches when its type is "CreditCard" and its last four,
                                // zero-padded month and year all equal the card's; a card ending
                                // "1111" with "04"/"2028" matches a method with month 4 and those
                                // values.
                                int length = card.getLastFour().length();
                                if (length >= 4) {
                                    String newCardLastFour = card.getLastFour().substring(length - 4, length);

                                    for (PaymentMethod method : paymentMethods) {
                                        String month = String.format(Locale.US, "%02d", method.getExpirationMonth());
                                        if ("CreditCard".equals(method.getType())
                                                && newCardLastFour.equals(method.getCardLastFour())
                                                && card.getExpMonth().equals(month)
                                                && card.getExpYear().equals(method.getExpirationYear())) {

                                            success = true;
                                            // Only the first matching method is reported;
                                            // successListener hides the progress and finishes the
                                            // activity.
                                            successListener.onResponse(method);
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!success) {
                                errorListener.onErrorResponse(null);
                            }
                        }
                    }, errorListener);
                } else {
                    uploadToSubscriber = false;
                    submitCard();
                }
                // Cleared after either branch. The payment-method fetch started above has its own
                // callbacks and is not tracked in pendingRequest.
                pendingRequest = null;
            }
        });

        pendingRequest.execute();
    }

    /**
     * The result carries the last four digits, the stored flag from the checkbox, CARDS_CHANGED
     * true, and the payment method serialized by JsonUtils.toJson under ADD_CARD_EXTRA. finish
     * then hides the keyboard.
     */
    private void finishWithPaymentMethod(String selectedCardLastFour, PaymentMethod paymentMethod) {
        Intent data = new Intent();
        data.putExtra("SELECTED_PAYMENT_METHOD_LAST_FOUR", selectedCardLastFour);
        data.putExtra("IS_STORED", storeCardCheckBox.isChecked());
        data.putExtra("CARDS_CHANGED", true);
        setResult(Activity.RESULT_OK, data);
        data.putExtra("ADD_CARD_EXTRA", JsonUtils.toJson(paymentMethod));
        finish();
    }

    /**
     * The picker reports year, month and day; the time fields are cleared, the date is set and
     * then formatted into the field with EXPIRATION_FORMAT. Enabling the field again undoes the
     * disable from the focus listener.
     */
    private void showExpirationDatePicker(@StringRes int title) {
        getDialogHelper().showDatePickerDialog(title, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar date = Calendar.getInstance();
                CalendarUtils.clearTime(date);
                date.set(year, month, dayOfMonth);
                expirationEditText.setEnabled(true);
                expirationEditText.setText(EXPIRATION_FORMAT.a(date));
                DialogFactory.resetError(expirationLayout, expirationEditText);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissed without a date: the field takes the tap that opens the picker again
                expirationEditText.setEnabled(true);
            }
        });
    }

    /**
     * Created on first use and then reused, so the progress dialog is shown and dismissed through
     * the same helper.
     */
    private DialogHelper getDialogHelper() {
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper(this);
        }
        return dialogHelper;
    }

    /*****************************************
     * Validation methods
     *****************************************/

    private boolean validateCardFields() {
        // Every check runs without stopping, so all failing fields show their errors at once.
        // Three checks write to the card number layout, and when more than one fails, the message
        // of the last failing one stays.
        boolean valid = true;

        // Validate expiration empty
        if (expirationEditText.getText().toString().trim().equals("")) {
            DialogFactory.showError(this, expirationLayout, expirationEditText, getString(R.string.error_expiration_required), hazardDrawable);
            valid = false;
        }

        // Validate card number empty
        if (cardNumberEditText.getText().toString().trim().equals("")) {
            DialogFactory.showError(this, cardNumberLayout, cardNumberEditText, getString(R.string.error_field_required), hazardDrawable);
            valid = false;
        }

        // Validate card type
        if (b_2.a(getCardNumberDigits(), true) == 0) {
            DialogFactory.showError(this, cardNumberLayout, cardNumberEditText, getString(R.string.invalid_card_number), hazardDrawable);
            valid = false;
        }

        // Validate card number
        if (!b_2.b(getCardNumberDigits())) {
            DialogFactory.showError(this, cardNumberLayout, cardNumberEditText, getString(R.string.invalid_card_number), hazardDrawable);
            valid = false;
        }

        // Validate full name
        if (fullNameEditText.getText().toString().trim().equals("")) {
            DialogFactory.showError(this, fullNameLayout, fullNameEditText, getString(R.string.please_enter_full_name), hazardDrawable);
            valid = false;
        }
        return valid;
    }

    /**
     * Spaces are removed, so "4111 1111 1111 1111" becomes "4111111111111111".
     */
    private String getCardNumberDigits() {
        return cardNumberEditText.getText().toString().replace(" ","");
    }

    private boolean validateBillingFields() {
        // Outside the billing step nothing is checked and the result is true.
        boolean valid = true;
        if (isBillingStep) {
            // Validate ZIP empty
            if (zipEditText.getText().toString().trim().equals("")) {
                DialogFactory.showError(this, zipLayout, zipEditText, getResources().getString(R.string.error_field_required), hazardDrawable);
                valid = false;
            }

            // Validate city empty
            if (cityEditText.getText().toString().trim().equals("")) {
                DialogFactory.showError(this, cityLayout, cityEditText, getResources().getString(R.string.error_field_required), hazardDrawable);
                valid = false;
            }

            // Validate address empty
            if (addressEditText.getText().toString().trim().equals("")) {
                DialogFactory.showError(this, addressLayout, addressEditText, getResources().getString(R.string.error_field_required), hazardDrawable);
                valid = false;
            }

            // Validate state not selected (a country without provinces has none to select)
            if (stateSpinner.getSelectedItemPosition() == 0
                    && !getString(R.string.no_provinces_message).equals(stateSpinner.getSelectedItem())) {
                // The state error goes on the closed spinner's selected TextView; if that view is
                // null, this check does not fail.
                TextView errorView = (TextView) stateSpinner.getSelectedView();
                if (errorView != null) {
                    errorView.setError(getResources().getString(R.string.error_field_required), hazardDrawable);
                    valid = false;
                }
            }
        }

        return valid;
    }

    /**
     * The save button is enabled again with the progress gone, after it was disabled in
     * showProgress so a second tap cannot start another submit.
     */
    private void hideProgress() {
        setProgressVisible(false);
        saveButton.setEnabled(true);
    }

    private void showProgress() {
        setProgressVisible(true);
        saveButton.setEnabled(false);
    }

    /**
     * Both the submit progress and addCreditCard's progress go through the dialog helper.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            getDialogHelper().showProgressDialog();
        } else {
            getDialogHelper().dismissProgressDialog();
        }
    }

    /**
     * Errors from the presenter and from the province fetch show a generic toast; the exception's
     * details are not shown.
     */
    @Override
    public void onError(Exception e) {
        Toast.makeText(getApplicationContext(), getString(R.string.generic_error_message),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the country adapter with the placeholder first, replacing the loading entry from
     * setupCountrySpinner. countries is replaced too, so the listener's position - 1 lookup reads
     * the new list.
     */
    @Override
    public void onCountriesLoaded(List<WorldRegionCountry> loadedCountries, int selectionPosition) {
        final List<String> countryNames = new ArrayList<>();
        countryNames.add(getResources().getString(R.string.country_placeholder));
        countries = loadedCountries;
        for (WorldRegionCountry country: countries) {
            countryNames.add(country.toString());
        }

        countryAdapter.clear();
        countryAdapter.addAll(countryNames);
        countryAdapter.notifyDataSetChanged();

        if (countries != null && countries.size() > 0) {
            // Offset by one for the placeholder entry at index 0
            countrySpinner.setSelection(selectionPosition + 1);
        }
    }
}
