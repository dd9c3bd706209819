/*
 * A DialogFragment over an AlertDialog, configured by chained calls that write into the arguments
 * bundle and return the subclass type T. onCreateDialog reads those keys back, and an optional
 * content view from a subclass goes below the message. The buttons get their click handlers only
 * after the dialog is shown, and the listener fields decide what a click does.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

// Texts, buttons, cancelable and tag live in the arguments so a recreated dialog shows the same; listeners are set again by the screens
@SuppressWarnings("unchecked")
public class ActionDialog<T extends ActionDialog> extends DialogFragment {

    public interface OnButtonClickListener {
        void onClick(ActionDialog fragment, View view);
    }

    public interface ActionDialogListener<T extends ActionDialog> {
        void onAction(T dialog, View view);
    }

    private OnButtonClickListener positiveListener;
    private OnButtonClickListener negativeListener;
    /**
     * When set, this takes the positive button ahead of positiveListener.
     */
    private ActionDialogListener<T> actionListener;

    /**
     * An empty bundle is set at once, so the chained setters can write into it before the dialog
     * is shown.
     */
    public ActionDialog() {
        setArguments(new Bundle());
    }

    /**
     * The unchecked cast to T lets a chain such as withTitle(...).withHint(...) keep the subclass
     * type.
     */
    T putInt(String key, int value) {
        getArguments().putInt(key, value);
        return (T) this;
    }

    T putString(String key, String value) {
        getArguments().putString(key, value);
        return (T) this;
    }

    public T message(String message) {
        return putString("message", message);
    }

    public T withMessageText(String message) {
        return putString("message", message);
    }

    /**
     * In onCreateDialog a resource message set here wins over any text given to message or
     * withMessageText.
     */
    public T withMessage(@StringRes int message) {
        return putInt("messageRes", message);
    }

    public T withTitle(@StringRes int title) {
        return putInt("title", title);
    }

    public T positiveButtonText(@StringRes int text) {
        return putInt("positive", text);
    }

    public T withPositiveButton(@StringRes int text) {
        return putInt("positive", text);
    }

    public T withNegativeButton(@StringRes int text) {
        return putInt("negative", text);
    }

    public T cancelable(boolean cancelable) {
        getArguments().putBoolean("cancelable", cancelable);
        return (T) this;
    }

    public T withCancelable(boolean cancelable) {
        return cancelable(cancelable);
    }

    public T dialogTag(String tag) {
        return putString("tag", tag);
    }

    public T withTag(String tag) {
        return putString("tag", tag);
    }

    public void setPositiveListener(OnButtonClickListener listener) {
        positiveListener = listener;
    }

    public void setNegativeListener(OnButtonClickListener listener) {
        negativeListener = listener;
    }

    public void setOnActionListener(ActionDialogListener<T> listener) {
        actionListener = listener;
    }

    public void showDialog(FragmentManager manager) {
        if (!isAdded()) {
            // The isAdded check keeps a second call from adding the fragment again; the tag is
            // null if none was set.
            show(manager, getArguments().getString("tag"));
        }
    }

    // Extra content below the message, e.g. the text field of TextInputDialog
    View onCreateContentView(Context context) {
        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // getInt returns 0 for a missing key, so 0 means not set for the title, message and button
        // keys.
        int title = args.getInt("title");
        int messageRes = args.getInt("messageRes");
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setMessage(messageRes != 0 ? getString(messageRes) : args.getString("message"));
        if (args.getInt("positive") != 0) {
            // A null listener here; the real handler is put on the button in onShow.
            builder.setPositiveButton(args.getInt("positive"), null);
        }
        if (args.getInt("negative") != 0) {
            builder.setNegativeButton(args.getInt("negative"), null);
        }
        // A null view from the base class means no extra content.
        builder.setView(onCreateContentView(getActivity()));
        // Cancelable stays true unless it was set to false.
        setCancelable(args.getBoolean("cancelable", true));
        final AlertDialog dialog = builder.create();
        // Listeners are set on the buttons themselves so the dialog stays open unless they dismiss it
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without listeners a click just dismisses; with one, the listener must
                        // dismiss the dialog itself.
                        if (actionListener != null) {
                            actionListener.onAction((T) ActionDialog.this, view);
                        } else if (positiveListener != null) {
                            positiveListener.onClick(ActionDialog.this, view);
                        } else {
                            dismiss();
                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (negativeListener != null) {
                            negativeListener.onClick(ActionDialog.this, view);
                        } else {
                            dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
