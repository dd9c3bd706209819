package com.weldaza.fma.views.fragments.dialogs;

import android.content.DialogInterface;

public class CardAddedDialog extends ActionDialog<CardAddedDialog> {

    private DialogInterface.OnDismissListener dismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismissal caused by recreation is no real one: the old fragment is detached by then
        if (dismissListener != null && getActivity() != null && !getActivity().isChangingConfigurations()) {
            dismissListener.onDismiss(dialog);
        }
    }
}
