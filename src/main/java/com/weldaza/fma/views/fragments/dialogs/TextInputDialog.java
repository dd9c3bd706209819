/*
 * An ActionDialog whose content is one EditText in a padded frame, with hint and input type taken
 * from the arguments. Callers read or set its text once the dialog view exists.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

public class TextInputDialog extends ActionDialog<TextInputDialog> {

    private EditText editText;

    public TextInputDialog withHint(@StringRes int hint) {
        return putInt("hint", hint);
    }

    public TextInputDialog withInputType(int inputType) {
        return putInt("inputType", inputType);
    }

    /**
     * editText exists only after onCreateContentView has run, so read and write the text only
     * while the dialog is created.
     */
    public String getInputText() {
        return editText.getText().toString();
    }

    public void setInputText(String text) {
        editText.setText(text);
    }

    @Override
    View onCreateContentView(Context context) {
        editText = new EditText(context);
        // An id lets the typed text survive recreation
        editText.setId(android.R.id.edit);
        editText.setHint(getArguments().getInt("hint"));
        editText.setInputType(getArguments().getInt("inputType"));
        FrameLayout frame = new FrameLayout(context);
        // Padding of 20 dp turned into pixels: at density 2 this gives 40 px on each side.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        frame.setPadding(padding, 0, padding, 0);
        frame.addView(editText);
        return frame;
    }
}
