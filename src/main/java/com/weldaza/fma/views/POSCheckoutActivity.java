/*
 * Runs a point-of-sale checkout screen for one item, package or contract, optionally tied to a
 * class, appointment or enrollment booking. Startup loads the payment configuration, then creates
 * or loads a cart. Each cart load may push a remembered payment method or contract payment back to
 * the server and reload, until the views can be drawn from a synced cart. Promo codes, gift cards,
 * account credit and card selection all change the shared CheckoutState, send payments to the cart
 * and rebuild the views once the cart comes back. A presenter kept across configuration changes
 * reports every server result through the callback methods at the bottom of the class.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.domain.view.AddCardPresenter;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.session.AppSession;
import com.weldaza.fma.util.AnalyticsLogger;
import com.weldaza.fma.util.CheckoutState;
import com.weldaza.fma.util.DialogFactory;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.DrawableHelper;
import com.weldaza.fma.util.ErrorCallbacks;
import com.weldaza.fma.util.KeyboardUtils;
import com.weldaza.fma.util.PaymentAmount;
import com.weldaza.fma.views.fragments.dialogs.ActionDialog;
import com.weldaza.fma.views.fragments.dialogs.CardAddedDialog;
import com.weldaza.fma.views.fragments.dialogs.TextInputDialog;
import com.weldaza.fma.views.widgets.BookAndBuyHeader;
import com.weldaza.fma.views.widgets.MiniContractSummaryView;
import com.weldaza.fma.views.widgets.SuccessButton;
import com.weldaza.fma.views.widgets.custom.TotalsRowView;
import com.weldaza.points6.R;
import com.google.gson.reflect.TypeToken;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartDiscountItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItemDiscount;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.android.api.sales.util.PriceUtils;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.android.util.TaskCallback;
import com.mindbodyonline.connect.utils.PosUtils;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.local.dao.GiftCardDao;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.dataModels.GiftCard;
import com.mindbodyonline.domain.pos.util.CartItemUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the listener for all four AddCardPresenter callback groups and for Volley errors.
 * Results only reach the current instance because onResume registers it again each time.
 */
public class POSCheckoutActivity extends FMAActionBarActivity
        implements AddCardPresenter.CartCallbacks,
        AddCardPresenter.CheckoutCallbacks, AddCardPresenter.GiftCardCallbacks,
        AddCardPresenter.PaymentCallbacks, ErrorCallbacks.ErrorListener {

    private static final String TAG = POSCheckoutActivity.class.getSimpleName();
    /**
     * Bundle key under which cardAddedPending is saved and restored across recreation.
     */
    private static final String SAVED_INSTANCE_UPLOADS_ONGOING = TAG + ".SAVED_INSTANCE_UPLOADS_ONGOING";
    @Nullable
    private CatalogItem catalogItem;
    @Nullable
    private CatalogPackage catalogPackage;
    @Nullable
    private CartPackage cartPackage;
    @Nullable
    private ClassTypeObject classTypeObject;
    @Nullable
    private Appointment appointment;
    @Nullable
    private ClassSchedule classSchedule;
    /**
     * Left null for service, package and contract flows; getItemName uses it only to decide
     * whether to name the first cart item.
     */
    @Nullable
    Long productId;
    private AddCardPresenter checkoutPresenter;
    /**
     * Holds the cart, payment configuration, available payment methods and the per-method
     * PaymentAmount. Every view update reads it, and it is saved whole through toBundle. A result
     * from the payment selection screen replaces it outright.
     */
    private CheckoutState checkoutState;
    /**
     * True only when the screen did not start from a contract package, so onDestroy may clear a
     * cart this screen created. It is set to false once state is saved, so a cart that may be
     * restored is kept.
     */
    private boolean clearCartOnDestroy;
    /**
     * Set while a payment or contract update is in flight or while the card-added dialog waits to
     * be dismissed. refreshState then shows progress instead of redrawing stale views, and only
     * refreshViews clears it.
     */
    private boolean cardAddedPending;
    private View rootView;
    private BookAndBuyHeader bookAndBuyHeader;
    private TextView cartText;
    private MiniContractSummaryView contractSummaryView;
    private TotalsRowView totalsRow;
    private TextView addPromoCodeText;
    private RelativeLayout appliedPromoCodeLayout;
    private TextView appliedPromoCodeText;
    private TextView appliedPromoCodeAmountText;
    private TextView addGiftCardText;
    private RelativeLayout appliedGiftCardLayout;
    private TextView appliedGiftCardText;
    private TextView appliedGiftCardAmountText;
    private RelativeLayout appliedAccountBalanceLayout;
    private TextView appliedAccountBalanceText;
    private TextView appliedAccountBalanceAmountText;
    private TextView newPaymentMethodText;
    private View paymentMethodLayout;
    private TextView changePaymentMethodText;
    private TextView paymentMethodText;
    private View buyMessageText;
    private SuccessButton checkoutButton;
    /**
     * Set only for booking checkouts. onCheckoutSuccess runs it in place of its own default
     * navigation.
     */
    private Runnable successAction;
    private TextInputDialog promoCodeDialog;
    private TextInputDialog giftCardEntryDialog;
    private ActionDialog errorDialog;
    private ActionDialog accountCreditConfirmDialog;
    private ActionDialog giftCardConfirmDialog;
    private ActionDialog todaysTotalDialog;
    private ActionDialog addCardDialog;
    private CardAddedDialog cardAddedDialog;
    private ActionDialog cartFailureDialog;
    private ActionDialog checkoutFailureDialog;

    /**
     * Made null in onDestroy, which is why showProgressDialog checks it before use.
     */
    private DialogHelper dialogHelper;
    private DrawableHelper drawableHelper;

    private NumberFormat numberFormat;
    private Locale locale;
    private AppSession sessionManager;
    private SharedPreferences preferences;

    /**
     * Builds a checkout intent for a product identified only by its id; the item name is taken
     * from the cart once it loads. The extra keys written here are the ones restoreState and
     * onSaveInstanceState read back.
     */
    public static Intent intentForProductId(@NonNull Context context, @NonNull Long productId,
                                            @Nullable ClassTypeObject classTypeObject,
                                            @Nullable Appointment appointment,
                                            @Nullable ClassSchedule classSchedule) {
        Intent intent = new Intent(context, POSCheckoutActivity.class);
        intent.putExtra("ShoppingCart.ARG_PRODUCT_ID", productId);
        POSCheckoutActivity.putBookingExtras(intent, classTypeObject, appointment, classSchedule);
        return intent;
    }

    /**
     * The catalog item travels as JSON and is parsed back with a Gson TypeToken in restoreState.
     */
    public static Intent intentForService(@NonNull Context context, @NonNull CatalogItem catalogItem,
                                          @Nullable ClassTypeObject classTypeObject,
                                          @Nullable Appointment appointment,
                                          @Nullable ClassSchedule classSchedule) {
        Intent intent = new Intent(context, POSCheckoutActivity.class);
        intent.putExtra("ShoppingCart.ARG_SERVICE", JsonUtils.toJson(catalogItem));
        POSCheckoutActivity.putBookingExtras(intent, classTypeObject, appointment, classSchedule);
        return intent;
    }

    /**
     * Same shape as intentForService but fills the package extra, which getItemName checks after
     * the catalog item.
     */
    public static Intent intentForPackage(@NonNull Context context, @NonNull CatalogPackage catalogPackage,
                                          @Nullable ClassTypeObject classTypeObject,
                                          @Nullable Appointment appointment,
                                          @Nullable ClassSchedule classSchedule) {
        Intent intent = new Intent(context, POSCheckoutActivity.class);
        intent.putExtra("ShoppingCart.ARG_PACKAGE", JsonUtils.toJson(catalogPackage));
        POSCheckoutActivity.putBookingExtras(intent, classTypeObject, appointment, classSchedule);
        return intent;
    }

    /**
     * Writes all three booking extras, null or not; hasBookingItem later treats any non-null one
     * as a booking and shows the header.
     */
    private static Intent putBookingExtras(@NonNull Intent intent, @Nullable ClassTypeObject classTypeObject,
                                           @Nullable Appointment appointment,
                                           @Nullable ClassSchedule classSchedule) {
        intent.putExtra("ShoppingCart.ARG_CLASS", classTypeObject);
        intent.putExtra("ShoppingCart.ARG_APPOINTMENT", appointment);
        intent.putExtra("ShoppingCart.ARG_ENROLLMENT", classSchedule);
        return intent;
    }

    /**
     * Contract checkouts carry no booking extras, so no header is shown and clearCartOnDestroy
     * starts false because cartPackage is set.
     */
    public static Intent intentForContract(@NonNull Context context,
                                           @NonNull CartPackage cartPackage) {
        Intent intent = new Intent(context, POSCheckoutActivity.class);
        intent.putExtra("ShoppingCart.ARG_CONTRACT", JsonUtils.toJson(cartPackage));
        return intent;
    }

    /**
     * Restores state in two passes: intent extras first, then the saved bundle, so saved values
     * win for every key both contain. It reuses the retained presenter when one exists, binds the
     * views and creates the dialogs. Loading the cart is left to onResume.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_checkout);
        // CheckoutState is rebuilt from its own sub-bundle, so a recreated screen keeps its cart
        // and payment split without another server round trip.
        checkoutState = CheckoutState.fromSavedState(savedInstanceState);
        numberFormat = PosUtils.getCurrencyFormat();
        locale = LocationMBOSettings.getLocale(AppSession.getInstance(this).getLocationSettings());
        sessionManager = AppSession.getInstance(this);
        dialogHelper = new DialogHelper(this);
        drawableHelper = new DrawableHelper();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            restoreState(extras);
        }

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        // Decided after both restore passes, so a contract restored from either bundle keeps the
        // cart alive.
        clearCartOnDestroy = (cartPackage == null);
        // A presenter returned by onRetainCustomNonConfigurationInstance survives rotation along
        // with any request it has in flight; a new one is made only on a fresh start.
        checkoutPresenter = (AddCardPresenter) getLastCustomNonConfigurationInstance();

        if (checkoutPresenter == null) {
            checkoutPresenter = new AddCardPresenter();
        }

        rootView = findViewById(android.R.id.content);

        if (hasBookingItem()) {
            bookAndBuyHeader = findViewById(R.id.view_item_header_info);
            setupHeader();
        }

        setupToolbar();
        cartText = findViewById(R.id.text_cart);
        contractSummaryView = findViewById(R.id.view_contract_details_summary);
        // Runs before any cart exists, so only names from the intent show at this point;
        // refreshViews calls it again once the cart has loaded.
        updateCartSummary();
        setupPromoCode();
        setupGiftCard();
        setupAccountBalance();
        newPaymentMethodText = findViewById(R.id.text_new_payment_method);
        paymentMethodLayout = findViewById(R.id.layout_payment_method);
        paymentMethodText = findViewById(R.id.text_payment_method);
        changePaymentMethodText = findViewById(R.id.text_change_payment_method);
        totalsRow = findViewById(R.id.view_totals_row);
        buyMessageText = findViewById(R.id.text_buy_message);
        checkoutButton = findViewById(R.id.button_checkout);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                POSCheckoutActivity.this.onCheckoutClicked();
            }
        });
        // Dismissing this dialog, by any means, pushes the newly selected payments to the cart
        // through onPaymentSelected.
        cardAddedDialog = DialogFactory.createCardAddedDialog(getSupportFragmentManager(), "CARD_ADDED_DIALOG_TAG", new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialoginterface) {
                onPaymentSelected();
            }

        });
        initDialogs();
    }

    /**
     * Callbacks are registered before anything else so results from requests started earlier reach
     * this instance. When PosUtils says the cart is finished the screen closes; otherwise
     * refreshState decides between loading, waiting and redrawing.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerCallbacks();
        if (PosUtils.shouldFinishCheckout(checkoutState.getCart())) {
            finish();
        } else {
            refreshState();
        }
    }

    /**
     * Closing the progress dialog here is undone by refreshState on resume, which shows it again
     * while cardAddedPending is set or no cart exists.
     */
    @Override
    public void onPause() {
        super.onPause();
        checkoutPresenter.pause();
        dialogHelper.dismiss();
    }

    /**
     * Saves the same extra keys that the intent factories use, so restoreState reads either bundle
     * the same way. productId is written only when set, because restoreState assigns it only when
     * the key is present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ShoppingCart.ARG_SERVICE", JsonUtils.toJson(catalogItem));
        if (productId != null) {
            outState.putLong("ShoppingCart.ARG_PRODUCT_ID", productId);
        }
        outState.putString("ShoppingCart.ARG_PACKAGE", JsonUtils.toJson(catalogPackage));
        outState.putString("ShoppingCart.ARG_CONTRACT", JsonUtils.toJson(cartPackage));
        outState.putParcelable("ShoppingCart.ARG_CLASS", classTypeObject);
        outState.putParcelable("ShoppingCart.ARG_APPOINTMENT", appointment);
        outState.putParcelable("ShoppingCart.ARG_ENROLLMENT", classSchedule);
        outState.putBundle(CheckoutState.KEY_SAVED_STATE, checkoutState.toBundle());
        outState.putBoolean(SAVED_INSTANCE_UPLOADS_ONGOING, cardAddedPending);
        // Once state is saved this instance may be recreated from it, so the cart it refers to
        // must not be cleared in onDestroy.
        clearCartOnDestroy = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (clearCartOnDestroy) {
            checkoutPresenter.clearCart();
        }
        dialogHelper = null;
    }

    /**
     * The close icon set in setupToolbar acts as home and simply finishes; super still receives
     * the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            default:
                break;

            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuitem);
    }

    /**
     * Request 0 comes from the payment selection screen and 444 from the add-card screen; the same
     * codes are passed to startActivityForResult elsewhere in this class. Results that are not
     * RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // The selection screen returns a full CheckoutState, which replaces the local one
            // before the chosen payments are pushed to the cart.
            checkoutState = new CheckoutState(data.getExtras().getBundle(POSSelectPaymentsActivity.EXTRA_CHECKOUT_STATE));
            onPaymentSelected();
        } else if (requestCode == 444 && resultCode == RESULT_OK) {
            // The new card arrives as JSON. It becomes available, is used for payment and, when
            // the cart needs a contract payment method, is also set on the contract.
            PaymentMethod paymentMethod = JsonUtils.fromJson(data.getStringExtra("ADD_CARD_EXTRA"), PaymentMethod.class);
            if (paymentMethod != null) {
                checkoutState.addPaymentMethod(paymentMethod);
                checkoutState.getPaymentAmount().usePaymentMethod(paymentMethod);
                if (cartPackage != null && PosUtils.requiresContractPaymentMethod(checkoutState.getCart())) {
                    cartPackage.setContractPaymentMethod(paymentMethod);
                }
                // The cart is not updated here; the flag holds refreshState back until the
                // card-added dialog is dismissed and onPaymentSelected runs.
                cardAddedPending = true;
                cardAddedDialog.show(getSupportFragmentManager(), "CARD_ADDED_DIALOG_TAG");
            }
        }
    }

    /**
     * Skips the call after onDestroy has cleared dialogHelper, and avoids showing a second dialog
     * while one is already up.
     */
    private void showProgressDialog() {
        if (dialogHelper != null && !dialogHelper.isShowing()) {
            dialogHelper.show();
        }
    }

    /**
     * Reads each key from either the launch extras or a saved bundle. JSON values missing from the
     * bundle are passed to JsonUtils as null, and cardAddedPending defaults to false when absent.
     */
    private void restoreState(Bundle savedInstanceState) {
        catalogItem = JsonUtils.fromJsonType(savedInstanceState.getString("ShoppingCart.ARG_SERVICE"), (new TypeToken<CatalogItem>() {
        }).getType());
        if (savedInstanceState.containsKey("ShoppingCart.ARG_PRODUCT_ID")) {
            productId = savedInstanceState.getLong("ShoppingCart.ARG_PRODUCT_ID");
        }
        catalogPackage = JsonUtils.fromJsonType(savedInstanceState.getString("ShoppingCart.ARG_PACKAGE"), (new TypeToken<CatalogPackage>() {
        }).getType());
        cartPackage = JsonUtils.fromJsonType(savedInstanceState.getString("ShoppingCart.ARG_CONTRACT"), (new TypeToken<CartPackage>() {
        }).getType());
        classTypeObject = savedInstanceState.getParcelable("ShoppingCart.ARG_CLASS");
        appointment = savedInstanceState.getParcelable("ShoppingCart.ARG_APPOINTMENT");
        classSchedule = savedInstanceState.getParcelable("ShoppingCart.ARG_ENROLLMENT");
        cardAddedPending = savedInstanceState.getBoolean(SAVED_INSTANCE_UPLOADS_ONGOING, false);
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            Drawable drawable = drawableHelper.getTintedDrawable(this, R.drawable.ic_close_white_24dp,
                    android.R.color.white);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            getSupportActionBar().setTitle(R.string.checkout_title);
        }
    }

    /**
     * Reuses a promo dialog fragment restored under its tag, so the listener set below is attached
     * to the live instance after recreation.
     */
    private void setupPromoCode() {
        promoCodeDialog = (TextInputDialog) getSupportFragmentManager().findFragmentByTag("PROMO_CODE_DIALOG_TAG");
        if (promoCodeDialog == null) {
            promoCodeDialog = new TextInputDialog().withHint(R.string.promo_code_hint)
                    .withTitle(R.string.promo_code_title)
                    .withInputType(InputType.TYPE_CLASS_TEXT)
                    .withMessage(R.string.promo_code_message)
                    .withPositiveButton(R.string.redeem)
                    .withTag("PROMO_CODE_DIALOG_TAG");
        }
        ActionDialog.ActionDialogListener actionDialogListener = new ActionDialog.ActionDialogListener<TextInputDialog>() {

            @Override
            public void onAction(TextInputDialog promoCodeDialog, View v) {
                KeyboardUtils.hideKeyboard(v.getContext(), v);
                String promoCodeEditTextValue = promoCodeDialog.getInputText();
                if (!TextUtils.isEmpty(promoCodeEditTextValue)) {
                    showProgressDialog();
                    checkoutPresenter.applyPromoCode(promoCodeEditTextValue);
                }
                promoCodeDialog.setInputText(null);
                promoCodeDialog.dismiss();
            }
        };
        promoCodeDialog.setOnActionListener(actionDialogListener);
        addPromoCodeText = findViewById(R.id.text_add_promo_code);
        Drawable drawable = drawableHelper.getTintedDrawable(this, R.drawable.ic_mb_add_24dp_green,
                R.color.primaryAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(addPromoCodeText,
                drawable, null, null, null);
        addPromoCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promoCodeDialog.showDialog(getSupportFragmentManager());
                AnalyticsLogger.getInstance().logEvent("(POS) | Tap Event", new Object[]{"Tap Event", "Add promo code"});
            }
        });
        appliedPromoCodeLayout = findViewById(R.id.layout_applied_promo_code);
        appliedPromoCodeAmountText = findViewById(R.id.text_applied_promo_code_amount);
        appliedPromoCodeText = findViewById(R.id.text_applied_promo_code);
        drawable = drawableHelper.getTintedDrawable(this, R.drawable.ic_mb_remove_24dp_grey, R.color.grey_1);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(appliedPromoCodeText, drawable,
                null, null, null);
        // Tapping the applied row removes the promo discount item found in the current cart; the
        // progress dialog stays until the reloaded cart redraws the views.
        appliedPromoCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();
                checkoutPresenter.removePromoCode(PosUtils.getPromoCodeDiscountItem(checkoutState.getCart()));
                AnalyticsLogger.getInstance().logEvent("(POS) | Tap Event", new Object[]{"Tap Event", "Remove promo code"});
            }
        });
    }

    /**
     * Works like setupPromoCode but with numeric input; a non-empty number starts a lookup whose
     * result arrives in onGiftCardLoaded or onGiftCardError.
     */
    private void setupGiftCard() {
        giftCardEntryDialog = (TextInputDialog) getSupportFragmentManager().findFragmentByTag("GIFT_CARD_DIALOG_TAG");
        if (giftCardEntryDialog == null) {
            giftCardEntryDialog = new TextInputDialog().withHint(R.string.gift_card_hint)
                    .withTitle(R.string.gift_card_label)
                    .withMessage(R.string.gift_card_message)
                    .withPositiveButton(R.string.redeem)
                    .withInputType(InputType.TYPE_CLASS_NUMBER)
                    .withTag("GIFT_CARD_DIALOG_TAG");
        }
        ActionDialog.ActionDialogListener actionDialogListener = new ActionDialog.ActionDialogListener<TextInputDialog>() {

            @Override
            public void onAction(TextInputDialog giftCardEntryDialog, View v) {
                String giftCardNumberEditTextValue = giftCardEntryDialog.getInputText();
                if (!TextUtils.isEmpty(giftCardNumberEditTextValue)) {
                    showProgressDialog();
                    checkoutPresenter.lookUpGiftCard(giftCardNumberEditTextValue);
                }
                giftCardEntryDialog.setInputText(null);
                giftCardEntryDialog.dismiss();
            }
        };
        giftCardEntryDialog.setOnActionListener(actionDialogListener);
        addGiftCardText = findViewById(R.id.text_add_gc);
        Drawable drawable = drawableHelper.getTintedDrawable(this, R.drawable.ic_mb_add_24dp_green,
                R.color.primaryAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(addGiftCardText, drawable,
                null, null, null);
        addGiftCardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                giftCardEntryDialog.showDialog(getSupportFragmentManager());
                AnalyticsLogger.getInstance().logEvent("(POS) | Tap Event", new Object[]{"Tap Event", "Add gift card"});
            }
        });
        appliedGiftCardLayout = findViewById(R.id.layout_applied_gift_card);
        appliedGiftCardAmountText = findViewById(R.id.text_applied_gift_card_amount);
        appliedGiftCardText = findViewById(R.id.text_applied_gift_card);
    }

    /**
     * Only binds the views. Visibility, text and click handling are set in updateAccountBalanceRow
     * each time the views refresh.
     */
    private void setupAccountBalance() {
        appliedAccountBalanceLayout = findViewById(R.id.layout_applied_account_balance);
        appliedAccountBalanceAmountText = findViewById(R.id.text_applied_account_balance_amount);
        appliedAccountBalanceText = findViewById(R.id.text_applied_account_balance);
        Drawable drawable = drawableHelper.getTintedDrawable(this, R.drawable.ic_mb_add_24dp_green,
                R.color.primaryAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(appliedAccountBalanceText, drawable,
                null, null, null);
    }

    /**
     * Called from every onResume because a recreated activity is a new listener object while the
     * presenter may be the retained one.
     */
    private void registerCallbacks() {
        checkoutPresenter.setCartCallbacks(this);
        checkoutPresenter.setGiftCardCallbacks(this);
        checkoutPresenter.setCheckoutCallbacks(this);
        checkoutPresenter.setPaymentCallbacks(this);
    }

    /**
     * Three outcomes. With cardAddedPending set and the card-added dialog still attached, it waits
     * for that dialog's dismissal. With cardAddedPending set and no dialog showing, it shows
     * progress while an update finishes. With no cart, it starts the load chain at the payment
     * configuration. Only a loaded cart with nothing pending is redrawn at once.
     */
    private void refreshState() {
        if (cardAddedPending) {
            if (cardAddedDialog == null || cardAddedDialog.isAdded()) {
                return;
            }
            showProgressDialog();
        } else {
            if (checkoutState.getCart() == null) {
                showProgressDialog();
                checkoutPresenter.loadPaymentConfiguration();
                return;
            }
            refreshViews();
        }
    }

    /**
     * The end point of every successful cart round trip. It clears the pending flag and progress,
     * then redraws each section from checkoutState, so every piece needs a loaded cart.
     */
    private void refreshViews() {
        cardAddedPending = false;
        dialogHelper.dismiss();
        updatePromoCodeViews();
        updateGiftCardRow();
        updateAccountBalanceRow();
        updateCartSummary();
        updatePaymentMethodViews();
        updateTotals();
        setupAddCardDialog();
    }

    /**
     * Builds the message from the current payment split. An existing fragment under the tag is
     * reused as it is, so its message is the one built when it was first created.
     */
    private void showPaymentErrorDialog(@PluralsRes int pluralsResId) {
        String message = PosUtils.getPaymentErrorMessage(this, checkoutState.getPaymentAmount(), pluralsResId);
        errorDialog = (ActionDialog) getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG_TAG");
        if (errorDialog == null) {
            errorDialog = new ActionDialog<>().withMessageText(message)
                    .withPositiveButton(android.R.string.ok)
                    .withTag("ERROR_DIALOG_TAG");
        }
        errorDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * CLEAR_TOP with SINGLE_TOP sends the user back to a running main screen instead of stacking a
     * new one. The extra, keyed by the fragment name, carries the result code.
     */
    private void navigateToMain(String fragment, int activityResultCode) {
        Intent intent = new Intent(this, MainNavigationActivity.class);
        if (fragment != null) {
            intent.putExtra(fragment, activityResultCode);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(555);
        startActivity(intent);
        finish();
    }

    /**
     * Only called when hasBookingItem is true, so the header is always made visible here. The
     * class takes priority over the appointment, and the appointment over the enrollment.
     */
    private void setupHeader() {
        bookAndBuyHeader.setVisibility(hasBookingItem() ? View.VISIBLE : View.GONE);
        bookAndBuyHeader.inflate();
        if (classTypeObject != null) {
            bookAndBuyHeader.initWithClass(classTypeObject);
        } else if (appointment != null) {
            bookAndBuyHeader.initWithAppointment(appointment);
        } else if (classSchedule != null) {
            bookAndBuyHeader.initWithEnrollment(classSchedule);
        }
    }

    /**
     * A null name leaves the previous text in place rather than blanking it. The contract summary
     * is shown only for contract checkouts and uses the autopay price.
     */
    private void updateCartSummary() {
        String itemName = getItemName();
        if (itemName != null) {
            cartText.setText(itemName);
        }
        contractSummaryView.setVisibility(cartPackage != null ? View.VISIBLE : View.GONE);
        if (cartPackage != null) {
            contractSummaryView.setContractTemplate(cartPackage.getCatalogPackage()
                            .getContractTemplate(), cartPackage.getPricing().getAutopayPrice(),
                    locale, checkoutState.getPaymentConfiguration());
        }
    }

    /**
     * A promo code counts as applied only when the cart holds a promo discount item whose catalog
     * properties contain a "PromoCode" entry; the add row and the applied row are shown in turn.
     */
    private void updatePromoCodeViews() {
        String promoCodeString;
        CartDiscountItem cartDiscountItem = PosUtils.getPromoCodeDiscountItem(checkoutState.getCart());
        if (cartDiscountItem != null) {
            promoCodeString = cartDiscountItem.getCatalogDiscountItem().getProperties().get("PromoCode");
        } else {
            promoCodeString = null;
        }
        boolean hasAppliedPromoCode = promoCodeString != null;
        appliedPromoCodeLayout.setVisibility(hasAppliedPromoCode ? View.VISIBLE : View.GONE);
        addPromoCodeText.setVisibility(hasAppliedPromoCode ? View.GONE : View.VISIBLE);
        if (hasAppliedPromoCode) {
            appliedPromoCodeAmountText.setText(getString(R.string.applied_amount_format, numberFormat
                    .format(getPromoCodeDiscountAmount())));
            CharSequence spannablePromoCodeString = DialogFactory.createLabelWithSubtext(this, promoCodeString,
                    getString(R.string.applied), 12, true,
                    R.color.grey_3);
            appliedPromoCodeText.setText(spannablePromoCodeString);
        }
    }

    /**
     * Rebuilt on every refresh and before each show, so the listener always points at the current
     * activity.
     */
    private void createGiftCardConfirmDialog() {
        giftCardConfirmDialog = DialogFactory.createConfirmationDialog(getSupportFragmentManager(),
                "GIFT_CARD_CONFIRMATION_DIALOG_TAG", R.string.message_gift_card_usage, new ActionDialog.ActionDialogListener() {
                    @Override
                    public void onAction(ActionDialog dialog, View view) {
                        dialog.dismiss();
                        toggleGiftCard();
                    }
                });
    }

    /**
     * Shows the gift card total applied to the cart when any gift card is applied, otherwise the
     * summed balance of the available gift cards. For example, two cards with 10.00 and 15.00 and
     * none applied show a balance of 25.00.
     */
    private void updateGiftCardRow() {

        boolean hasGiftCardApplied = !PosUtils.getGiftCards(checkoutState.getPaymentAmount().getAppliedPaymentMethods()).isEmpty();
        Cart cart = checkoutState.getCart();
        BigDecimal balance = hasGiftCardApplied ? cart.getTotalAppliedGiftCardBalance() :
                PosUtils.getBalanceOfType(checkoutState.getPaymentMethods(), "GiftCard");

        bindBalanceRow(appliedGiftCardLayout, appliedGiftCardText, appliedGiftCardAmountText, R.string.gift_card_label,
                balance, hasGiftCardApplied);
        createGiftCardConfirmDialog();

        // The applied state is read again at tap time, since toggles may have changed it since
        // this listener was set. Removing a card and using a card whose balance exceeds the amount
        // due act at once.
        appliedGiftCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hasGiftCardApplied = !PosUtils.getGiftCards(checkoutState.getPaymentAmount().getAppliedPaymentMethods()).isEmpty();
                BigDecimal giftCardBalance = PosUtils.getBalanceOfType(checkoutState.getPaymentMethods(), "GiftCard");

                // Confirm first when the gift card balance would not cover the amount due
                if (hasGiftCardApplied || giftCardBalance.compareTo(getAmountDue()) > 0) {
                    toggleGiftCard();
                } else {
                    createGiftCardConfirmDialog();
                    giftCardConfirmDialog.showDialog(getSupportFragmentManager());
                }
            }
        });
    }

    private void createAccountCreditConfirmDialog() {
        accountCreditConfirmDialog = DialogFactory.createConfirmationDialog(getSupportFragmentManager(),
                "ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG", R.string.message_account_credit_usage, new ActionDialog.ActionDialogListener() {
                    @Override
                    public void onAction(ActionDialog dialog, View view) {
                        dialog.dismiss();
                        toggleAccountCredit();
                    }
                });
    }

    /**
     * Shows the amount the split puts on the account balance when it is applied, otherwise the
     * full balance, or zero when the client has no account balance method, which hides the row.
     */
    private void updateAccountBalanceRow() {
        PaymentMethod clientAccountBalance = PosUtils.getAccountBalance(checkoutState.getPaymentMethods());
        boolean hasAccountCreditApplied = PosUtils.getAccountBalance(checkoutState.getPaymentAmount().getAppliedPaymentMethods()) != null;
        BigDecimal balance = clientAccountBalance != null ? clientAccountBalance.getBalance() :
                BigDecimal.ZERO;
        BigDecimal amount = hasAccountCreditApplied ? checkoutState.getPaymentAmount().getAmountFor(clientAccountBalance) : balance;

        bindBalanceRow(appliedAccountBalanceLayout, appliedAccountBalanceText, appliedAccountBalanceAmountText,
                R.string.account_credit_label, amount, hasAccountCreditApplied);

        createAccountCreditConfirmDialog();

        // Removing credit acts at once, while applying it always asks for confirmation first.
        appliedAccountBalanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hasAccountCreditApplied = PosUtils.getAccountBalance(checkoutState.getPaymentAmount().getAppliedPaymentMethods()) != null;
                PaymentMethod clientAccountBalance = PosUtils.getAccountBalance(checkoutState.getPaymentMethods());
                if (hasAccountCreditApplied) {
                    toggleAccountCredit();
                } else {
                    createAccountCreditConfirmDialog();
                    accountCreditConfirmDialog.showDialog(getSupportFragmentManager());

                }
            }
        });
    }

    /**
     * Shared by the gift card and account credit rows. The row is hidden only when the balance is
     * not positive and nothing is applied. For example, 0.00 that is not applied hides the row,
     * while 0.00 applied still shows it with the remove icon and "applied" subtext. The amount
     * text is filled every time but shown only when applied.
     */
    private void bindBalanceRow(View rootView, TextView labelText, TextView appliedText,
                                @StringRes int labelRes, @NonNull BigDecimal balance, boolean applied) {
        boolean hasBalance = balance.compareTo(BigDecimal.ZERO) > 0;
        String formattedBalance = numberFormat.format(balance);
        rootView.setVisibility((hasBalance || applied) ? View.VISIBLE : View.GONE);
        String title = getString(labelRes);
        String subtext = !applied ? getString(R.string.balance, formattedBalance) :
                getString(R.string.applied);
        int dimension = getResources().getDimensionPixelSize(R.dimen.subtext_font_size);
        CharSequence spannableString = DialogFactory.createLabelWithSubtext(this, title,
                subtext, dimension, false, R.color.grey_3);
        labelText.setText(spannableString);
        int icon = applied ? R.drawable.ic_mb_remove_24dp_grey : R.drawable.ic_mb_add_24dp_green;
        int color = applied ? R.color.grey_1 : R.color.primaryAction;
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(labelText, drawableHelper.getTintedDrawable(this, icon,
                color), null, null, null);
        appliedText.setVisibility(applied ? View.VISIBLE : View.GONE);
        appliedText.setText(getString(R.string.applied_amount_format, formattedBalance));
    }

    /**
     * A payment method is needed only when something is due today, either an amount due now or a
     * positive autopay price. With no method chosen, the add row appears; with one chosen, the
     * method row appears. The contract payment method counts as chosen even when no payment split
     * exists.
     */
    public void updatePaymentMethodViews() {

        List<PaymentMethod> paymentMethods = checkoutState.getPaymentAmount().getSelectedPaymentMethods();
        boolean hasBalanceDueToday = hasAmountDue() || hasAutopayAmount();
        PaymentMethod contractPaymentMethod = cartPackage != null ? cartPackage.getContractPaymentMethod() : null;

        boolean hasPaymentMethods = !paymentMethods.isEmpty() || contractPaymentMethod != null;

        newPaymentMethodText.setVisibility(!hasPaymentMethods && hasBalanceDueToday ?
                View.VISIBLE : View.GONE);
        newPaymentMethodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clients with saved credit cards go to the selection screen (request 0); others
                // go straight to adding a card (request 444).
                boolean hasCreditCards = !PosUtils.getPaymentMethodsOfType(checkoutState.getPaymentMethods(), "CreditCard").isEmpty();
                if (hasCreditCards) {
                    startActivityForResult(POSSelectPaymentsActivity.newIntent(POSCheckoutActivity.this,
                            checkoutState), 0);
                } else {
                    startActivityForResult(AddPaymentCardActivity.createIntent(POSCheckoutActivity.this,
                            checkoutState.getPaymentConfiguration(), false), 444);
                }
                AnalyticsLogger.getInstance().logEvent("(POS) | Tap Event", new Object[]{"Tap Event", "Add credit card"});
            }
        });
        paymentMethodLayout.setVisibility(hasPaymentMethods && hasBalanceDueToday ? View.VISIBLE : View.GONE);

        // The contract payment method wins over the split. Otherwise the first credit card in the
        // split is shown; if the split holds no credit card, the text keeps whatever it showed
        // before.
        if (contractPaymentMethod != null) {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(paymentMethodText,
                    PosUtils.getCardIcon(PosUtils.getCardType(contractPaymentMethod), this), null, null, null);
            paymentMethodText.setText(getString(R.string.pos_card_format, contractPaymentMethod.getCardLastFour()));
        } else if (hasPaymentMethods && hasBalanceDueToday) {
            for (PaymentMethod paymentMethod : paymentMethods) {
                if (paymentMethod.isCreditCard()) {
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(paymentMethodText,
                            PosUtils.getCardIcon(PosUtils.getCardType(paymentMethod), this), null, null, null);
                    paymentMethodText.setText(getString(R.string.pos_card_format,
                            paymentMethod.getCardLastFour()));
                    break;
                }
            }
        }

        changePaymentMethodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(POSSelectPaymentsActivity.newIntent(POSCheckoutActivity.this,
                        checkoutState), 0);
                AnalyticsLogger.getInstance().logEvent("(POS) | Tap Event", new Object[]{"Tap Event", "Change payment method"});
            }
        });
    }

    /**
     * Feeds the totals row from the cart totals plus the account credit and gift card amounts
     * applied. The buy message is shown only when the amount due is above zero. The today's-total
     * info dialog is wired only for contract checkouts.
     */
    public void updateTotals() {
        final BigDecimal total = getAmountDue();
        final BigDecimal sub = getSubtotal();
        final BigDecimal tax = checkoutState.getCart().getTotals().getTax();
        final BigDecimal discount = checkoutState.getCart().getTotals().getDiscount();
        final PaymentMethod balance = PosUtils.getAccountBalance(checkoutState.getPaymentMethods());
        // getAmountFor is null when no account balance method is in the split; that case is shown
        // as 0.00.
        final BigDecimal applied = checkoutState.getPaymentAmount().getAmountFor(balance) != null ? checkoutState.getPaymentAmount().getAmountFor(balance) : BigDecimal.ZERO;
        totalsRow.setTotals(total, sub, tax, discount, applied,
                checkoutState.getCart().getTotalAppliedGiftCardBalance(), checkoutState.getPaymentConfiguration());
        // The info icon needs a contract; without cartPackage no one-time item check is made.
        boolean hasOneTimeItems = cartPackage != null && CartItemUtil.hasOneTimeItems(checkoutState.getCart(), cartPackage);
        totalsRow.setInfoIcon(hasOneTimeItems);
        boolean hasBalanceDueToday = total.compareTo(BigDecimal.ZERO) > 0;
        buyMessageText.setVisibility(hasBalanceDueToday ? View.VISIBLE : View.GONE);
        if (cartPackage != null) {
            todaysTotalDialog = (ActionDialog) getSupportFragmentManager()
                    .findFragmentByTag("TODAYS_TOTAL_DIALOG_TAG");
            if (todaysTotalDialog == null) {
                todaysTotalDialog = new ActionDialog<>()
                        .withTag("TODAYS_TOTAL_DIALOG_TAG")
                        .withMessage(PosUtils.getTodaysTotalMessage(checkoutState.getCart()))
                        .withPositiveButton(android.R.string.ok);
            }
            totalsRow.getTodaysTotalLabel().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    todaysTotalDialog.showDialog(getSupportFragmentManager());
                    AnalyticsLogger.getInstance().logEvent("(POS) | Tap Event", new Object[]{"Tap Event", "Today's total info button"});
                }
            });
        }
    }

    /**
     * Run once from onCreate; each init reuses a fragment restored under its tag when one exists.
     */
    private void initDialogs() {
        initCartFailureDialog();
        initCheckoutFailureDialog();
    }

    private void initCartFailureDialog() {
        cartFailureDialog = (ActionDialog) getSupportFragmentManager().
                findFragmentByTag("CART_FAILURE_DIALOG_TAG");
        if (cartFailureDialog == null) {
            cartFailureDialog = new ActionDialog<>()
                    .withMessage(R.string.generic_messsage_cart_error)
                    .withNegativeButton(android.R.string.cancel)
                    .withPositiveButton(R.string.try_again)
                    .withCancelable(true)
                    .withTag("CART_FAILURE_DIALOG_TAG");
        }
        // Try again restarts the whole chain from the payment configuration, which then creates or
        // loads the cart.
        cartFailureDialog.setOnActionListener(new ActionDialog.ActionDialogListener() {

            @Override
            public void onAction(ActionDialog dialog, View view) {
                dialog.dismiss();
                dialogHelper.show();
                checkoutPresenter.loadPaymentConfiguration();
            }

        });
    }

    /**
     * Called again from onCheckoutError so the dialog shown is the one the fragment manager holds
     * at that moment.
     */
    private void initCheckoutFailureDialog() {
        checkoutFailureDialog = (ActionDialog) getSupportFragmentManager().
                findFragmentByTag("CHECKOUT_FAILURE_DIALOG_TAG");
        if (checkoutFailureDialog == null) {
            checkoutFailureDialog = new ActionDialog<>()
                    .withPositiveButton(android.R.string.ok)
                    .withTitle(R.string.error_checkout_failed_title)
                    .withMessage(R.string.error_checkout_failed_message)
                    .withTag("CHECKOUT_FAILURE_DIALOG_TAG");
        }
    }

    /**
     * The dialog is built for the contract case when cartPackage is set. It is rebuilt on each
     * refresh and before each show, and always leads to the add-card screen with request 444.
     */
    private void setupAddCardDialog() {
        addCardDialog = DialogFactory.createAddCardDialog(getSupportFragmentManager(), cartPackage != null,
                "ADD_A_CARD_DIALOG_TAG");
        addCardDialog.setOnActionListener(new ActionDialog.ActionDialogListener() {

            @Override
            public void onAction(ActionDialog dialog, View view) {
                startActivityForResult(AddPaymentCardActivity.createIntent(POSCheckoutActivity.this,
                        checkoutState.getPaymentConfiguration(), false), 444);
                dialog.dismiss();
                AnalyticsLogger.getInstance().logEvent("(POS) | Tap Event", new Object[]{"Tap Event", "Add credit card"});
            }

        });
    }

    /**
     * PosUtils flips the gift card in the payment split, and updateCartPayments then pushes the
     * new split to the server cart.
     */
    private void toggleGiftCard() {
        PosUtils.toggleGiftCardPayment(checkoutState.getPaymentMethods(), checkoutState.getPaymentAmount());
        updateCartPayments();
    }

    private void toggleAccountCredit() {
        PosUtils.toggleAccountCreditPayment(checkoutState.getPaymentMethods(), checkoutState.getPaymentAmount());
        updateCartPayments();
    }

    /**
     * The branch depends on the status PosUtils reports for the cart. Status 0 starts the checkout
     * request. Status 1 shows the payment error using the multiple-payment plurals. Statuses 4 and
     * 6 offer to add a card. Any other status leaves the tap without effect.
     */
    protected void onCheckoutClicked() {
        switch (PosUtils.getCheckoutStatus(checkoutState.getCart())) {
            default:
                break;

            case 0:
                showProgressDialog();
                // Booking checkouts get a success action; onCheckoutSuccess falls back to the same
                // navigation when none is set.
                if (hasBookingItem()) {
                    successAction = new Runnable() {
                        @Override
                        public void run() {
                            navigateToMain("FRAGMENT_TAG_RESULT", 555);
                        }
                    };
                }
                checkoutPresenter.checkout();
                break;

            case 1:
                showPaymentErrorDialog(R.plurals.pay_multiple_error_message);
                break;

            case 4:
            case 6:
                setupAddCardDialog();
                addCardDialog.showDialog(getSupportFragmentManager());
                break;
        }
    }

    /**
     * Goes through the presenter, whose onPaymentsUpdated callback reloads the cart. The pending
     * flag keeps a resume in between from redrawing the old cart.
     */
    protected void onPaymentSelected() {
        cardAddedPending = true;
        showProgressDialog();
        checkoutPresenter.updatePayments(checkoutState.getCart(), checkoutState.getPaymentAmount().getPayments());
    }

    /**
     * The site id is parsed from the current client's site id string, so a non-numeric value makes
     * Integer.valueOf throw. The callback ignores hasBalanceDue and always reloads the cart.
     */
    protected void updateCartPayments() {
        cardAddedPending = true;
        showProgressDialog();
        int siteID = Integer.valueOf(Application.getInstance().getSessionManager().getCurrentClient().getSiteid());
        PosUtils.applyPaymentsToCart(checkoutState.getCart(), checkoutState.getPaymentAmount().getPayments(), siteID, new TaskCallback<Boolean>() {

            @Override
            public void onTaskComplete(Boolean hasBalanceDue) {
                onCartUpdated();
            }

        });
    }

    /**
     * Sends the contract, with its payment method, to the server through the presenter while the
     * progress dialog covers the screen.
     */
    protected void updateContractPayment() {
        cardAddedPending = true;
        showProgressDialog();
        checkoutPresenter.updateContract(cartPackage);
    }

    /**
     * Priority: contract package name, then catalog item, then catalog package. A product id falls
     * back to the first cart item and needs a loaded, non-empty cart; otherwise the result is
     * null.
     */
    @Nullable
    private String getItemName() {
        if (cartPackage != null) {
            return cartPackage.getCatalogPackage().getName();
        } else if (catalogItem != null) {
            return catalogItem.getName();
        } else if (catalogPackage != null) {
            return catalogPackage.getName();
        } else if (productId != null && checkoutState.getCart() != null && checkoutState.getCart().getItems().length > 0) {
            return checkoutState.getCart().getItems()[0].getItem().getName();
        } else {
            return null;
        }
    }

    private BigDecimal getCartTotal() {
        return checkoutState.getCart().getTotals().getTotal();
    }

    // Cart total minus the amount already covered by gift cards and account credit
    private BigDecimal getAmountDue() {
        // For example, a cart total of 50.00 with 30.00 on a gift card leaves 20.00 for the credit
        // card. Credit card payments are not subtracted here.
        return getCartTotal().subtract(PosUtils.getAppliedAmount(checkoutState.getCart(), "CreditCard", true));
    }

    private BigDecimal getSubtotal() {
        return checkoutState.getCart().getTotals().getSub();
    }

    /**
     * Adds up every per-item discount produced by the promo discount item, matched by id. For
     * example, items discounted 5.00 and 2.50 by the promo give 7.50. Without a promo item the
     * result is 0.00.
     */
    private BigDecimal getPromoCodeDiscountAmount() {
        CartDiscountItem cartDiscountItem = PosUtils.getPromoCodeDiscountItem(checkoutState.getCart());
        if (cartDiscountItem != null) {
            BigDecimal discount = BigDecimal.ZERO;
            for (CartItem cartItem : checkoutState.getCart().getItems()) {
                for (CartItemDiscount cartItemDiscount : cartItem.getPricing().getDiscounts()) {
                    if (cartItemDiscount.getCartDiscountItemId().equals(cartDiscountItem.getId())) {
                        discount = discount.add(cartItemDiscount.getAmount());
                    }
                }

            }

            return discount;
        } else {
            return BigDecimal.ZERO;
        }
    }

    private boolean hasAmountDue() {
        return getAmountDue().compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * True only for a contract whose autopay price is above zero, so a pure contract with nothing
     * due now still asks for a payment method.
     */
    private boolean hasAutopayAmount() {
        return cartPackage != null && cartPackage.getPricing().getAutopayPrice().compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Fills the contract payment method from the remembered identifier, only when the cart needs
     * one and none is set yet. It then stores that method's identifier under the same preference
     * key.
     */
    private boolean applyLastUsedContractPaymentMethod() {
        boolean changedPaymentMethod = false;
        String setting = preferences.getString(getString(R.string.last_used_contract_payment_method), null);
        PaymentMethod paymentMethod = PosUtils.findPaymentMethod(checkoutState.getPaymentConfiguration(), checkoutState.getPaymentMethods(), setting);

        if (cartPackage != null && paymentMethod != null && cartPackage.getContractPaymentMethod() == null && PosUtils.requiresContractPaymentMethod(checkoutState.getCart())) {
            cartPackage.setContractPaymentMethod(paymentMethod);
            changedPaymentMethod = true;
            preferences.edit().putString(getString(R.string.last_used_contract_payment_method), cartPackage.getContractPaymentMethod().getUniqueIdentifier()).apply();
        }

        return changedPaymentMethod;
    }

    // Puts the whole cart total on the last used payment method when nothing is selected yet
    private boolean applyLastUsedPaymentMethod() {
        boolean appliedLastUsedMethod = false;
        // Reads the same preference key that applyLastUsedContractPaymentMethod writes.
        String lastUsedMethodId = preferences.getString(getString(R.string.last_used_contract_payment_method), null);
        PaymentMethod paymentMethod = PosUtils.findPaymentMethod(checkoutState.getPaymentConfiguration(), checkoutState.getPaymentMethods(), lastUsedMethodId);

        // Acts only when money is due, no split exists yet and the remembered method is found. A
        // cart total of 40.00 then becomes a fresh split with all 40.00 on that method.
        if (getAmountDue().compareTo(BigDecimal.ZERO) > 0 && checkoutState.getPaymentAmount().isEmpty() && paymentMethod != null) {
            checkoutState.setPaymentAmount(new PaymentAmount(getCartTotal()));
            checkoutState.getPaymentAmount().setAmount(paymentMethod, getCartTotal());
            appliedLastUsedMethod = true;
        }

        return appliedLastUsedMethod;
    }

    /**
     * A single non-null booking object is enough to show the header and set the booking success
     * action.
     */
    private boolean hasBookingItem() {
        return classTypeObject != null || appointment != null || classSchedule != null;
    }

    /**
     * Stores the configuration and methods before asking for a cart, since later steps look up
     * payment methods. The cast requires the returned list to be an ArrayList. A cart is created
     * only when none exists and the screen is not a contract checkout; otherwise the existing cart
     * is loaded.
     */
    @Override
    public void onPaymentConfigurationLoaded(PaymentConfiguration paymentConfiguration) {
        checkoutState.setPaymentConfiguration(paymentConfiguration);
        checkoutState.setPaymentMethods((ArrayList<PaymentMethod>) paymentConfiguration.getPaymentMethods());
        if (checkoutState.getCart() == null && cartPackage == null) {
            checkoutPresenter.createCart(catalogItem, productId, catalogPackage, this);
        } else {
            checkoutPresenter.loadCart();
        }
    }

    @Override
    public void onPaymentConfigurationError(Exception e) {
        dialogHelper.dismiss();
        cartFailureDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * Every cart load resets the split from the cart and takes cartPackage from the cart,
     * replacing the one from the intent. Both last-used steps run before the branch. A new split
     * or an out-of-sync cart is pushed and reloaded first; a newly chosen contract method is
     * pushed next; only when nothing changed are the views drawn.
     */
    @Override
    public void onCartLoaded(Cart cart) {
        checkoutState.setCart(cart);
        checkoutState.setPaymentAmount(new PaymentAmount(cart));
        cartPackage = PosUtils.getCartPackage(checkoutState.getCart());
        boolean appliedLastUsedMethod = applyLastUsedPaymentMethod();
        boolean selectedPaymentMethod = applyLastUsedContractPaymentMethod();
        if (appliedLastUsedMethod || !PosUtils.isPaymentsSynced(checkoutState.getCart())) {
            // prepareForUpdate is called on the split before updateCartPayments sends it to the
            // cart.
            checkoutState.getPaymentAmount().prepareForUpdate();
            updateCartPayments();
        } else if (selectedPaymentMethod) {
            updateContractPayment();
        } else {
            refreshViews();
        }
    }

    /**
     * Every successful update ends here and reloads the cart, so onCartLoaded decides again
     * whether more updates are needed before drawing.
     */
    @Override
    public void onCartUpdated() {
        showProgressDialog();
        checkoutPresenter.loadCart();
    }

    @Override
    public void onCartError(Exception e) {
        dialogHelper.dismiss();
        cartFailureDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * PosUtils maps the error to a message resource; 0 means no mapping exists and a generic toast
     * is shown instead.
     */
    @Override
    public void onPromoCodeError(Exception e) {
        dialogHelper.dismiss();
        int errorId = PosUtils.getErrorMessageRes(e);
        if (errorId != 0) {
            Snackbar.make(rootView, errorId, Snackbar.LENGTH_SHORT).setCallback(snackbarCallback).show();
        } else {
            Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs the checkout with the client id and whether account credit was used, then leaves the
     * screen through the booking action or the default navigation to the main screen.
     */
    @Override
    public void onCheckoutSuccess() {
        Map<String, String> analyticsParams = new HashMap<>();
        analyticsParams.put("clientID", String.valueOf(UserSession.getCurrentUser().getId()));
        analyticsParams.put("UseAccountBalance", String.valueOf(PosUtils.getAccountBalance(checkoutState.getPaymentAmount().getAppliedPaymentMethods())
                != null));
        AnalyticsLogger.getInstance().logEventAttributes("CheckoutShoppingCartWithClient", analyticsParams);
        dialogHelper.dismiss();
        if (successAction != null) {
            successAction.run();
        } else {
            navigateToMain("FRAGMENT_TAG_RESULT", 555);
        }
    }

    @Override
    public void onCheckoutError(Exception e) {
        dialogHelper.dismiss();
        initCheckoutFailureDialog();
        checkoutFailureDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * Rejects non-consumer cards and cards with no positive balance through a snackbar. A valid
     * card is saved locally with its balance and site, added to the payment methods and switched
     * on in the split. When addPaymentMethod reports false, no toggle happens and only the
     * progress dialog closes.
     */
    @Override
    public void onGiftCardLoaded(PaymentMethod giftCard, String giftCardNumber) {
        if (PosUtils.isNonConsumerGiftCard(giftCard)) {
            dialogHelper.dismiss();
            Snackbar.make(rootView, getString(R.string.error_not_consumer_mode_gift_card_message),
                    Snackbar.LENGTH_SHORT).setCallback(snackbarCallback).show();
        } else if (giftCard.getBalance().compareTo(BigDecimal.ZERO) <= 0) {
            dialogHelper.dismiss();
            Snackbar.make(rootView, getString(R.string.gift_card_no_money_left_error_message),
                    Snackbar.LENGTH_SHORT).setCallback(snackbarCallback).show();
        } else {
            GiftCard clientGiftCard = new GiftCard();
            clientGiftCard.setName(numberFormat.format(giftCard.getBalance()) + " " +
                    getString(R.string.gift_card));
            clientGiftCard.setNumber(giftCardNumber);
            clientGiftCard.setAmount(PriceUtils.toAmount(giftCard.getBalance()));
            clientGiftCard.setBalance(PriceUtils.toAmount(giftCard.getBalance()));
            clientGiftCard.setSiteID(sessionManager.getSiteId());
            clientGiftCard.setBusinessName(getSettings().getBusinessInfo().getName());
            clientGiftCard.setUserId(UserSession.getCurrentUser().getId());
            GiftCardDao.getInstance().save(clientGiftCard);
            if (!checkoutState.addPaymentMethod(giftCard)) {
                dialogHelper.dismiss();
            } else {
                toggleGiftCard();
            }
        }
    }

    /**
     * A ServerError with a 404 response shows the invalid-number snackbar, other ServerErrors show
     * nothing beyond closing progress, and any non-ServerError shows a generic toast.
     */
    @Override
    public void onGiftCardError(Exception e) {
        dialogHelper.dismiss();
        if (e instanceof ServerError) {
            ServerError serverError = (ServerError) e;
            if (serverError.networkResponse != null &&
                    serverError.networkResponse.statusCode == 404) {
                String message = getString(R.string.error_invalid_gift_card_number);
                Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).setCallback(snackbarCallback).show();
            }
        } else {
            Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Payment updates from the presenter take the same reload path as direct cart updates.
     */
    @Override
    public void onPaymentsUpdated() {
        onCartUpdated();
    }

    /**
     * Volley errors are handled as cart errors, offering the retry dialog.
     */
    @Override
    public void onError(VolleyError volleyerror) {
        onCartError(volleyerror);
    }

    /**
     * Hands the presenter to the next instance across a configuration change; onCreate picks it up
     * with getLastCustomNonConfigurationInstance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return checkoutPresenter;
    }


    // Keeps the checkout button disabled while a snackbar is shown
    private Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
        // The button is enabled again on dismissal whatever the reason, whether by timeout, swipe
        // or a newer snackbar.
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            super.onDismissed(snackbar, event);
            checkoutButton.setEnabled(true);
        }

        @Override
        public void onShown(Snackbar snackbar) {
            super.onShown(snackbar);
            checkoutButton.setEnabled(false);
        }
    };

}
