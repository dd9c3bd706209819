/*
 * Builds one label-and-amount row per entry of LABELS in code and fills the amounts in setTotals.
 * The row index ties each label to its value, and reductions are always shown negative. The last
 * row, today's total, is bold and can carry an info icon.
 */
package com.weldaza.fma.views.widgets.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.fma.util.DrawableUtils;
import com.weldaza.points6.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.connect.utils.PosUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;

// Rows: subtotal, discount, tax, account credit, gift card, today's total
public class TotalsRowView extends LinearLayout {

    /**
     * The order here must match the values array in setTotals, since both are indexed together.
     */
    private static final int[] LABELS = {R.string.totals_subtotal, R.string.totals_discount, R.string.totals_tax,
            R.string.account_credit_label, R.string.gift_card_label, R.string.totals_today};

    private final LinearLayout[] rows = new LinearLayout[LABELS.length];
    private final TextView[] amounts = new TextView[LABELS.length];
    private TextView todaysTotalLabel;

    public TotalsRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int i = 0; i < LABELS.length; i++) {
            rows[i] = new LinearLayout(context);
            TextView label = new TextView(context);
            label.setText(LABELS[i]);
            amounts[i] = new TextView(context);
            amounts[i].setGravity(Gravity.END);
            rows[i].addView(label);
            // Zero width with weight 1 lets the amount fill the rest of the row, so the end
            // gravity pushes the text to the right.
            rows[i].addView(amounts[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            addView(rows[i]);
            // Overwritten on each pass, so after the loop it holds the label of the last row,
            // today's total.
            todaysTotalLabel = label;
        }
        todaysTotalLabel.setTypeface(Typeface.DEFAULT_BOLD);
        amounts[LABELS.length - 1].setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setTotals(BigDecimal total, BigDecimal sub, BigDecimal tax, BigDecimal discount, BigDecimal accountCredit,
                          BigDecimal giftCard, PaymentConfiguration configuration) {
        NumberFormat format = PosUtils.getCurrencyFormat();
        // abs().negate() makes these reductions negative whatever sign is passed: a discount of 5
        // or -5 both show as -5.
        BigDecimal[] values = {sub, discount.abs().negate(), tax, accountCredit.abs().negate(), giftCard.abs().negate(), total};
        for (int i = 0; i < values.length; i++) {
            amounts[i].setText(format.format(values[i]));
            // Discount, account credit and gift card rows show only when they take something off
            boolean optional = i == 1 || i == 3 || i == 4;
            rows[i].setVisibility(optional && values[i].signum() == 0 ? GONE : VISIBLE);
        }
    }

    public void setInfoIcon(boolean show) {
        // The icon goes at the end of the today's total label; passing false clears it.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(todaysTotalLabel, null, null, show
                ? DrawableUtils.getTintedDrawable(getContext(), R.drawable.ic_mb_info_24dp_green, R.color.primaryAction)
                : null, null);
    }

    public TextView getTodaysTotalLabel() {
        return todaysTotalLabel;
    }
}
