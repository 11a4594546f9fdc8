/*
 * Row of a tappable country-code label and a number field that uses the phone keypad. A tap on the
 * label is only forwarded to InputListener.onCcClick. The label text changes only when a caller
 * passes a new code to setCc.
 */
package com.transsion.xuanniao.account.comm.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.transsion.xuanniao.account.R;

/**
 * Country code (tap to pick another) and the national number.
 */
public class PhoneInput extends LinearLayout {
    public final TextView ccView;
    public final EditText editText;
    public InputListener inputListener;

    public PhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        ccView = new TextView(context);
        // Right padding of 24 pixels separates the code from the number field.
        ccView.setPadding(0, 0, 24, 0);
        ccView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps on the label do nothing.
                if (inputListener != null) {
                    inputListener.onCcClick();
                }
            }
        });
        editText = new EditText(context);
        editText.setHint(R.string.xn_phone_hint);
        // The phone input type brings up the dial-pad keyboard.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(ccView);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setCc(String cc) {
        ccView.setText(cc);
    }

    public void setInputListener(InputListener listener) {
        inputListener = listener;
    }

    public EditText getEdit() {
        return editText;
    }

    public String getText() {
        // Returns only the national number; the country code lives separately in ccView.
        return editText.getText().toString();
    }

    public interface InputListener {
        void onCcClick();
    }
}
