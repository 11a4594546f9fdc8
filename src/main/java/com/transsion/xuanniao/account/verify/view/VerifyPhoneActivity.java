/*
 * Collects a phone number, a captcha answer and an SMS code, and leaves the network work to
 * VerifyPhonePresenter. The presenter reads the inputs through the getters here and reports back
 * through the VerifyPhoneView methods. On start the screen resumes any saved captcha-limit
 * countdown and loads a captcha with the loading dialog up. One text watcher on the phone and
 * captcha fields decides when the get-code button is on. A successful check passes the phone,
 * ticket and code to SetPwdActivity and closes this screen.
 */
package com.transsion.xuanniao.account.verify.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.widget.CaptchaCodeInput;
import com.transsion.xuanniao.account.comm.widget.ErrorView;
import com.transsion.xuanniao.account.comm.widget.PhoneInput;
import com.transsion.xuanniao.account.comm.widget.SmsCodeInput;
import com.transsion.xuanniao.account.pwd.view.SetPwdActivity;

import app.account.verifyaccount.VerifyAccountCaptchaListener;
import app.account.verifyphone.VerifyPhonePresenter;
import app.account.verifyphone.VerifyPhoneView;
import app.common.util.AppUtils;

/**
 * 验证手机: the phone, captcha and SMS code that allow a password reset.
 */
public class VerifyPhoneActivity extends BaseActivity implements VerifyPhoneView {
    public VerifyPhonePresenter presenter;
    public PhoneInput phoneInput;
    public CaptchaCodeInput captchaCodeInput;
    public SmsCodeInput smsCodeInput;
    public ErrorView errorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_verify_phone);
        presenter = new VerifyPhonePresenter();
        presenter.view = this;
        phoneInput = findViewById(R.id.phoneInput);
        captchaCodeInput = findViewById(R.id.captchaCodeInput);
        smsCodeInput = findViewById(R.id.smsCodeInput);
        errorView = findViewById(R.id.errorView);
        // The label shows the presenter's formatted code, while the phone sent later is built from
        // presenter.getCountryCode.
        phoneInput.setCc(presenter.getFormattedCountryCode());
        // Taps on the captcha image go to a separate listener built with this screen.
        captchaCodeInput.setCaptchaListener(new VerifyAccountCaptchaListener(this));
        smsCodeInput.setSmsCodeListener(new SmsCodeInput.OnGetCodeListener() {
            @Override
            public void onGetCode() {
                presenter.requestVerifyCode();
            }
        });
        findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.verifyCode();
            }
        });
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // On only when no countdown runs, the phone passes isPhoneValid and at least 4
                // captcha characters are typed; 3 characters keep it off.
                smsCodeInput.setGetCodeEnable(!smsCodeInput.counting
                        && AppUtils.isPhoneValid(phoneInput.getText()) && captchaCodeInput.getText().length() >= 4);
            }
        };
        // The same watcher is on both fields, so editing either one rechecks the button; the SMS
        // field has no watcher.
        phoneInput.editText.addTextChangedListener(watcher);
        captchaCodeInput.editText.addTextChangedListener(watcher);
        // A captcha limit saved by an earlier visit keeps counting down here.
        presenter.startCountdown(getSharedPreferences("AccountPrefs", MODE_PRIVATE)
                .getLong("key_captcha_limit_reset_pwd", 0));
        // In this class only onVerifySuccess and onNoNetwork hide this dialog.
        showLoading(getString(R.string.xn_loading));
        presenter.requestCaptcha();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.view = null;
        // Cancels the presenter's timer as well as the SMS one, so neither keeps running after the
        // screen is gone.
        if (presenter.countdownTimer != null) {
            presenter.countdownTimer.cancel();
        }
        smsCodeInput.stop();
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public String getPhoneNumber() {
        return phoneInput.getText();
    }

    @Override
    public String getCaptchaCode() {
        return captchaCodeInput.getText();
    }

    @Override
    public String getVerifyCode() {
        return smsCodeInput.getText();
    }

    @Override
    public void showCaptcha(Bitmap bitmap) {
        captchaCodeInput.setImageBitmap(bitmap);
    }

    @Override
    public void onCaptchaLoadFailed() {
        // Clears the image on failure so an old captcha is not left on screen.
        captchaCodeInput.setImageBitmap(null);
    }

    @Override
    public void updateCaptchaLimit(boolean active, long leftMillis) {
        if (active) {
            // While a limit is active the message shows the remaining time; when it ends the line
            // is hidden, along with any other error shown in it.
            showError(getString(R.string.xn_captcha_limit, AppUtils.formatDuration(leftMillis)));
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCaptchaError() {
        showError(getString(R.string.xn_captcha_wrong));
    }

    @Override
    public void onCodeLimitExceeded() {
        showError(getString(R.string.xn_code_send_limit));
    }

    @Override
    public void onCodeIntervalTooShort() {
        showError(getString(R.string.xn_code_too_often));
    }

    @Override
    public void onSystemError() {
        showError(getString(R.string.xn_system_error));
    }

    @Override
    public void showSendError(boolean show) {
        if (show) {
            showError(getString(R.string.xn_code_send_failed));
        } else {
            // Hiding clears whatever error is showing, not only the send error.
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCodeSent() {
        showToast(getString(R.string.xn_code_sent));
        // The countdown starts only once the code is reported as sent.
        smsCodeInput.startCountdown();
    }

    @Override
    public void onVerifyCodeError() {
        showError(getString(R.string.xn_sms_code_wrong));
    }

    /** Opens the new-password step; its result goes to whoever opened this screen. */
    @Override
    public void onVerifySuccess() {
        hideLoading();
        Intent intent = new Intent(this, SetPwdActivity.class);
        // Sent as "code-number", for example "234-8012345678", the same form login uses.
        intent.putExtra("phone", presenter.getCountryCode() + "-" + getPhoneNumber());
        intent.putExtra("ticket", presenter.ticket);
        intent.putExtra("verificationCode", getVerifyCode());
        // Works together with the plain startActivity below and the finish that follows it.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    /**
     * All messages share the one error line, so each new message replaces the last.
     */
    private void showError(String text) {
        errorView.setErrorText(text);
        errorView.setVisibility(View.VISIBLE);
    }
}
