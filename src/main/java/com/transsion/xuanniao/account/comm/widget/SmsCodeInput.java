/*
 * An SMS code field next to a button that asks for a code and then stays disabled during a resend
 * countdown. startCountdown and setSendCount both replace any running timer. While it runs the
 * button label shows the seconds left, and when it ends the button turns back on. stop cancels
 * early and restores the label without enabling the button. counting is true only while a timer
 * runs, so callers can keep the button off in the meantime.
 */
package com.transsion.xuanniao.account.comm.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.transsion.xuanniao.account.R;

/**
 * The SMS code field and its "get code" button, which waits 60 seconds between sends.
 */
public class SmsCodeInput extends LinearLayout {
    public static final long RESEND_MILLIS = 60000;
    public final EditText editText;
    public final Button getCodeButton;
    public boolean counting;
    public OnGetCodeListener getCodeListener;
    private CountDownTimer timer;

    public SmsCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setHint(R.string.xn_sms_code_hint);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        getCodeButton = new Button(context);
        getCodeButton.setText(R.string.xn_get_code);
        // Disabled until a caller enables it, for example once the inputs are valid.
        getCodeButton.setEnabled(false);
        getCodeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCodeListener != null) {
                    getCodeListener.onGetCode();
                }
            }
        });
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(getCodeButton);
    }

    public void setSmsCodeListener(OnGetCodeListener listener) {
        getCodeListener = listener;
    }

    public void startCountdown() {
        countdown(RESEND_MILLIS);
    }

    /** Resumes the countdown of a code sent at that time, if it has not run out. */
    public void setSendCount(long sentAt) {
        // A code sent 20 s ago gives sentAt + 60000 - now = 40000, so the countdown resumes at 40
        // s; with 0 or less left, the button is left as it is.
        long left = sentAt + RESEND_MILLIS - System.currentTimeMillis();
        if (left > 0) {
            countdown(left);
        }
    }

    private void countdown(long millis) {
        // Cancels any earlier timer first, so two timers never update the same button.
        stop();
        counting = true;
        getCodeButton.setEnabled(false);
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds: 59001 ms left shows 60 and 1 ms shows 1, so the
                // label never reads 0 while counting.
                getCodeButton.setText(getContext().getString(R.string.xn_resend_in, (millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                // stop resets the label and counting before the button comes back on.
                stop();
                getCodeButton.setEnabled(true);
            }
        }.start();
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        counting = false;
        getCodeButton.setText(R.string.xn_get_code);
    }

    public void setGetCodeEnable(boolean enable) {
        getCodeButton.setEnabled(enable);
    }

    public EditText getEdit() {
        return editText;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public interface OnGetCodeListener {
        void onGetCode();
    }
}
