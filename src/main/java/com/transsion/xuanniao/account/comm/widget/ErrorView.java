/*
 * A TextView with a fixed text colour for one error line; callers set the text and then make the
 * view visible, and hide it with GONE.
 */
package com.transsion.xuanniao.account.comm.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A line of error text under the inputs.
 */
public class ErrorView extends TextView {

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.rgb(0xD3, 0x2F, 0x2F));
    }

    public void setErrorText(String text) {
        setText(text);
    }
}
