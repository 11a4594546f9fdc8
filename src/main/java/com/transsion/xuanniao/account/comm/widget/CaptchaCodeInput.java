/*
 * A horizontal row that pairs an editable captcha field with the captcha image. A tap on the image
 * calls the registered OnRefreshListener, and a new image is shown only when a caller passes it to
 * setImageBitmap or setImageResource.
 */
package com.transsion.xuanniao.account.comm.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.transsion.xuanniao.account.R;

/**
 * The captcha's text field and its image; a tap on the image asks for a new captcha.
 */
public class CaptchaCodeInput extends LinearLayout {
    public final EditText editText;
    public final ImageView imageView;
    public OnRefreshListener refreshListener;

    public CaptchaCodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setHint(R.string.xn_captcha_hint);
        imageView = new ImageView(context);
        imageView.setContentDescription(context.getString(R.string.xn_captcha_refresh));
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps on the image do nothing.
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        });
        // Zero width with weight 1 lets the text field take all the space the image leaves.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The image keeps a fixed size of 240 by 96 pixels.
        addView(imageView, new LayoutParams(240, 96));
    }

    public void setCaptchaListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
    }

    public EditText getEdit() {
        return editText;
    }

    public String getText() {
        // Returns the typed text as a String, empty when nothing was typed.
        return editText.getText().toString();
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
