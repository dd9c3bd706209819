/*
 * Builds the app's dialogs and the error styling for form fields. Each dialog method first looks
 * for a fragment already registered under the given tag and returns it when found, so a dialog the
 * FragmentManager still holds is reused rather than doubled. Only when nothing is found is a new
 * dialog built with that tag. The methods that take a listener attach it in both cases. The
 * remaining methods put an error text and an end icon on a field, clear them again, or style a
 * two-line label.
 */
package com.weldaza.fma.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import com.weldaza.fma.views.fragments.dialogs.ActionDialog;
import com.weldaza.fma.views.fragments.dialogs.CardAddedDialog;
import com.weldaza.points6.R;

public class DialogFactory {

    // The error text goes on the layout, the hazard icon (bounds already set) at the field's end
    public static void showError(Context context, TextInputLayout layout, EditText editText, String error, Drawable drawable) {
        layout.setError(error);
        // The relative slots are start, top, end and bottom, so the icon sits after the text in
        // either layout direction.
        TextViewCompat.setCompoundDrawablesRelative(editText, null, null, drawable, null);
    }

    public static void resetError(TextInputLayout layout, EditText editText) {
        layout.setError(null);
        // Clearing both the error and the end drawable undoes exactly what showError set.
        TextViewCompat.setCompoundDrawablesRelative(editText, null, null, null, null);
    }

    public static CharSequence createLabelWithSubtext(Context context, String label, String subtext, int size,
                                                      boolean sizeIsDip, @ColorRes int subtextColor) {
        SpannableString text = new SpannableString(label + "\n" + subtext);
        // The spans start just past the newline. For label "Visa" and subtext "ending 1111", the
        // text is 16 characters and both spans cover 5 to 16, so the label keeps its default size
        // and color.
        int start = label.length() + 1;
        // With sizeIsDip true, size is read as dip; with false, as pixels. EXCLUSIVE_EXCLUSIVE
        // leaves text inserted at either edge unstyled.
        text.setSpan(new AbsoluteSizeSpan(size, sizeIsDip), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, subtextColor)), start, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    public static ActionDialog createConfirmationDialog(FragmentManager manager, String tag, @StringRes int message,
                                                        ActionDialog.ActionDialogListener listener) {
        ActionDialog dialog = find(manager, tag);
        if (dialog == null) {
            dialog = new ActionDialog<>().withMessage(message)
                    .withPositiveButton(android.R.string.ok)
                    .withNegativeButton(android.R.string.cancel)
                    .withTag(tag);
        }
        // The listener is set on a found dialog too, so the returned dialog always reports to this
        // caller's listener.
        dialog.setOnActionListener(listener);
        return dialog;
    }

    public static ActionDialog createAddCardDialog(FragmentManager manager, boolean isContract, String tag) {
        ActionDialog dialog = find(manager, tag);
        return dialog != null ? dialog : new ActionDialog<>().withTitle(R.string.please_add_payment_method)
                .withMessage(isContract ? R.string.add_card_contract_message : R.string.add_card_message)
                .withPositiveButton(R.string.add_card)
                .withNegativeButton(android.R.string.cancel)
                .withTag(tag);
    }

    public static CardAddedDialog createCardAddedDialog(FragmentManager manager, String tag,
                                                        DialogInterface.OnDismissListener listener) {
        CardAddedDialog dialog = find(manager, tag);
        if (dialog == null) {
            dialog = new CardAddedDialog().withTitle(R.string.card_added_title)
                    .withMessage(R.string.card_added_message)
                    .withPositiveButton(android.R.string.ok)
                    .withTag(tag);
        }
        // The dismiss listener is attached to a reused dialog as well as to a new one.
        dialog.setOnDismissListener(listener);
        return dialog;
    }

    public static ActionDialog getInfoDialog(FragmentManager manager, String tag) {
        ActionDialog dialog = find(manager, tag);
        return dialog != null ? dialog : new ActionDialog<>().withTitle(R.string.add_card_info_title)
                .withMessage(R.string.add_card_info_message)
                .withPositiveButton(android.R.string.ok)
                .withTag(tag);
    }

    @SuppressWarnings("unchecked")
    private static <D extends ActionDialog> D find(FragmentManager manager, String tag) {
        // The cast is unchecked: a fragment of another type under this tag fails with
        // ClassCastException where the result is assigned, and no match gives null.
        return (D) manager.findFragmentByTag(tag);
    }
}
