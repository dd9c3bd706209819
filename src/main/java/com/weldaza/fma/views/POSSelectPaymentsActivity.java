/*
 * Reads a checkout state from the intent bundle, keeps only its CreditCard payment methods, and
 * shows them as a plain ListView of formatted names. A tap hands that card to the state's
 * PaymentAmount and returns the whole updated state as a bundle under the same extra, with
 * RESULT_OK. Changes reach the caller only through that result bundle.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.weldaza.fma.util.CheckoutState;
import com.weldaza.points6.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.connect.utils.PosUtils;

import java.util.ArrayList;
import java.util.List;

// Lists the saved credit cards; the tapped one takes the card share of the payment
public class POSSelectPaymentsActivity extends FMAActionBarActivity {

    public static final String EXTRA_CHECKOUT_STATE = "POSSelectPaymentsActivity.EXTRA_CHECKOUT_STATE";

    private CheckoutState checkoutState;
    private List<PaymentMethod> cards;

    public static Intent newIntent(Context context, CheckoutState checkoutState) {
        return new Intent(context, POSSelectPaymentsActivity.class)
                .putExtra(EXTRA_CHECKOUT_STATE, checkoutState.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkoutState = new CheckoutState(getIntent().getBundleExtra(EXTRA_CHECKOUT_STATE));
        // names is built in the same order as cards, so a list position indexes both lists.
        cards = PosUtils.getPaymentMethodsOfType(checkoutState.getPaymentMethods(), "CreditCard");
        List<String> names = new ArrayList<>();
        for (PaymentMethod card : cards) {
            names.add(getString(R.string.card_ending_format, card.getCardType(), card.getCardLastFour()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // usePaymentMethod drops any other card and gives this one what the balance
                // methods leave of the total.
                checkoutState.getPaymentAmount().usePaymentMethod(cards.get(position));
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_CHECKOUT_STATE, checkoutState.toBundle()));
                finish();
            }
        });
        setContentView(list);
    }
}
