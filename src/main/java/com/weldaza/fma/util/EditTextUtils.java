/*
 * Adds a text watcher that rebuilds the field's text after every edit.
 */
package com.weldaza.fma.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextUtils {

    // Shows the digits in groups of four, e.g. "4111 1111 1111 1111"
    public static void addCardNumberFormatting(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Anything that is not a digit is dropped first, so "4111-11" becomes "4111 11"
                // and typed spaces are rebuilt; the length is not capped.
                String digits = s.toString().replaceAll("\\D", "");
                StringBuilder formatted = new StringBuilder();
                for (int i = 0; i < digits.length(); i++) {
                    if (i > 0 && i % 4 == 0) {
                        formatted.append(' ');
                    }
                    formatted.append(digits.charAt(i));
                }
                // replace fires afterTextChanged again. That second pass finds the text already
                // formatted and stops, so this check is what ends the recursion.
                if (!formatted.toString().equals(s.toString())) {
                    s.replace(0, s.length(), formatted);
                }
            }
        });
    }
}
