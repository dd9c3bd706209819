/*
 * A plain AppCompatButton subclass with only the constructor used when inflating from layout XML.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class SuccessButton extends AppCompatButton {

    public SuccessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
