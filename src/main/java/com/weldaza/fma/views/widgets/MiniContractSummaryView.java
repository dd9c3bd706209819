/*
 * Builds two stacked text views in code and fills them with a contract template's name and its
 * autopay line.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldaza.points6.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

// Contract name and its autopay, e.g. "$49.00 Monthly autopay"
public class MiniContractSummaryView extends LinearLayout {

    private final TextView nameText;
    private final TextView autopayText;

    public MiniContractSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        nameText = new TextView(context);
        autopayText = new TextView(context);
        addView(nameText);
        addView(autopayText);
    }

    public void setContractTemplate(CatalogPackage.ContractTemplate template, BigDecimal autopayPrice, Locale locale,
                                    PaymentConfiguration configuration) {
        nameText.setText(template.getName());
        // The price is formatted as currency for the given locale, then placed with the template's
        // autopay schedule into the format string.
        autopayText.setText(getContext().getString(R.string.contract_autopay_format,
                NumberFormat.getCurrencyInstance(locale).format(autopayPrice), template.getAutopaySchedule()));
    }
}
