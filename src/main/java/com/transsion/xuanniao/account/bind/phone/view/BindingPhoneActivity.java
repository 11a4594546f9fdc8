/*
 * Runs the screen that binds a phone number to the signed-in account. It collects a country code
 * and number, an image captcha and an SMS code, and passes them to a presenter whose view is this
 * activity. onCreate builds that presenter, requests the first captcha, attaches one shared text
 * watcher to all three inputs, and restores a countdown and a send value stored in the
 * "AccountPrefs" preferences. The presenter answers through the view methods below: it shows
 * captchas, reports a sent code, shows errors or limit dialogs, and finishes with the bound
 * number. Error visibility depends on rejected values stored as tags on the error view, which the
 * watcher compares with the current input.
 */
package com.transsion.xuanniao.account.bind.phone.view;

import app.account.bind.phone.presenter.BindPhonePresenter;
import app.account.bind.phone.presenter.BindPhoneView;
import account.sdk.internal.modules.bind.phone.view.CaptchaListener;
import account.sdk.internal.modules.bind.phone.view.PhoneInputListener;
import account.sdk.internal.modules.bind.phone.view.SmsCodeListener;
import app.common.session.AccountSession;
import app.common.util.AppUtils;
import account.sdk.internal.modules.common.widget.SafeClickListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.transsion.widgetslib.dialog.PromptDialog;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.widget.CaptchaCodeInput;
import com.transsion.xuanniao.account.comm.widget.ErrorView;
import com.transsion.xuanniao.account.comm.widget.PhoneInput;
import com.transsion.xuanniao.account.comm.widget.SmsCodeInput;
import com.transsion.xuanniao.account.model.data.AccountRes;

import tech.palm.lib.athena.AthenaImpl;

/**
 * 绑定手机
 */
public class BindingPhoneActivity extends BaseActivity implements BindPhoneView {

    /**
     * Assigned in onCreate and linked back through its view field, which onDestroy clears again.
     */
    public BindPhonePresenter presenter;
    public PhoneInput phoneInput;
    public SmsCodeInput smsCodeInput;
    public CaptchaCodeInput captchaCodeInput;
    public ErrorView errorView;
    /**
     * onActivityResult acts only on a result with this code, RESULT_OK and non-null data.
     */
    public int countryRequestCode = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_binding_phone);
        presenter = new BindPhonePresenter();
        // The view is assigned before requestCaptcha, so the presenter already holds this activity
        // when the first request starts.
        presenter.view = this;
        presenter.requestCaptcha();
        getActionBar().setTitle(getString(R.string.xn_bind_phone));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.tips)).setText(getFormattedString(R.string.xn_binding_for,
                getString(R.string.xn_phone_middle), getIntent().getStringExtra("accountId")));
        phoneInput = findViewById(R.id.phoneInput);
        captchaCodeInput = findViewById(R.id.captchaCodeInput);
        smsCodeInput = findViewById(R.id.smsCodeInput);
        errorView = findViewById(R.id.errorView);
        findViewById(R.id.bindBtn).setOnClickListener(new BindClickListener());
        // The presenter's code is shown with a plus sign, so a code of "86" appears as "+86".
        phoneInput.setCc("+" + presenter.getCountryCode());
        // One watcher instance serves all three fields, so any edit re-evaluates error visibility
        // and both buttons together.
        AfterTextWatcher watcher = new AfterTextWatcher();
        phoneInput.editText.addTextChangedListener(watcher);
        captchaCodeInput.editText.addTextChangedListener(watcher);
        smsCodeInput.editText.addTextChangedListener(watcher);
        phoneInput.setInputListener(new PhoneInputListener(this));
        captchaCodeInput.setCaptchaListener(new CaptchaListener(this));
        smsCodeInput.setSmsCodeListener(new SmsCodeListener(this));
        // A positive stored value restarts the presenter's limit countdown, and the default 0 for
        // a missing key skips it.
        long countdown = getSharedPreferences("AccountPrefs", MODE_PRIVATE).getLong("key_captcha_limit_bind", 0);
        if (countdown > 0) {
            presenter.startCountdown(countdown);
        }
        // Reads the value that onCodeSent writes, which is a timestamp in milliseconds, or 0 if no
        // code was ever sent.
        smsCodeInput.setSendCount(getSharedPreferences("AccountPrefs", MODE_PRIVATE).getLong("key_binding_phone_count", 0));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The placeholder's height is reset to the status bar height on every resume.
        View placeholder = findViewById(R.id.placeholder);
        ViewGroup.LayoutParams params = placeholder.getLayoutParams();
        params.height = getStatusBarHeight();
        placeholder.setLayoutParams(params);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false as soon as the touch lies outside any one of the three edit fields, and
        // true only when it lies outside none of them.
        return !(isTouchOutside(phoneInput.getEdit(), event)
                || isTouchOutside(smsCodeInput.getEdit(), event)
                || isTouchOutside(captchaCodeInput.getEdit(), event));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen, and the super call still runs afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == countryRequestCode && resultCode == RESULT_OK && data != null) {
            // If the "key_cc" extra is missing, presenter.countryCode becomes null.
            presenter.countryCode = data.getStringExtra("key_cc");
            phoneInput.setCc("+" + presenter.getCountryCode());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the view and cancelling the presenter's countdown drop the presenter's hold on
        // this activity. The SMS input's own countdown is stopped separately below.
        if (presenter != null) {
            presenter.view = null;
            if (presenter.countdownTimer != null) {
                presenter.countdownTimer.cancel();
            }
        }
        smsCodeInput.stop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back reports bindEnd with result 0 and a last argument of 1 when the session account has
        // an email, else 0. Nothing is reported without an account.
        AccountRes account = AccountSession.SessionHolder.INSTANCE.getAccount();
        if (account != null) {
            AthenaImpl.getInstance(this)
                    .bindEnd("phone", 0, TextUtils.isEmpty(account.email) ? 0 : 1);
        }
    }

    @Override
    public String getPhoneNumber() {
        // A country code of "86" and an input of "13800000000" give "86-13800000000". onSuccess
        // returns this same string.
        return presenter.getCountryCode() + "-" + phoneInput.getText();
    }

    @Override
    public String getSmsCode() {
        return smsCodeInput.getText();
    }

    @Override
    public void showCaptcha(Bitmap bitmap) {
        captchaCodeInput.setImageBitmap(bitmap);
    }

    @Override
    public void resetCaptcha() {
        // Replaces the captcha image with a drawable resource.
        captchaCodeInput.setImageResource(R.drawable.xn_reduction);
    }

    @Override
    public String getCaptchaCode() {
        return captchaCodeInput.getText();
    }

    @Override
    public void onCodeSent() {
        showToast(getString(R.string.xn_sent));
        // Any running SMS countdown is stopped before a new one starts. refreshGetCodeButton then
        // keeps the button disabled while the input reports counting.
        smsCodeInput.stop();
        smsCodeInput.startCountdown();
        smsCodeInput.setGetCodeEnable(false);
        // Stores the current time under key_binding_phone_count, which onCreate hands to
        // setSendCount on the next launch.
        getSharedPreferences("AccountPrefs", MODE_PRIVATE).edit()
                .putLong("key_binding_phone_count", System.currentTimeMillis())
                .apply();
    }

    @Override
    public void onSuccess() {
        AthenaImpl.getInstance(this)
                .bindEnd("phone", 1, 1);
        // Returns the joined number under the "phone" extra with RESULT_OK before closing.
        Intent intent = new Intent();
        intent.putExtra("phone", getPhoneNumber());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public void showCaptchaError() {
        errorView.setErrorText(getString(R.string.xn_captcha_error));
        errorView.setVisibility(View.VISIBLE);
        // Stores the rejected captcha under the captchaInput id. The watcher keeps the error shown
        // only while the field still equals this text.
        errorView.setTag(R.id.captchaInput, captchaCodeInput.getText());
    }

    @Override
    public void showSmsCodeError() {
        errorView.setErrorText(getString(R.string.xn_code_error));
        errorView.setVisibility(View.VISIBLE);
        // Stores the rejected SMS code as a tag in the same way, so editing the code hides the
        // error unless another condition holds.
        errorView.setTag(R.id.smsCodeInput, smsCodeInput.getText());
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void showCannotBindDialog() {
        new PromptDialog.Builder(this, R.style.dialog_soft_input)
                .setTitle(getString(R.string.xn_cannot_bind))
                .setMessage(getFormattedString(R.string.xn_cannot_bind_note, getString(R.string.xn_phone_middle)))
                .setPositiveButton(getString(R.string.xn_got_it), null)
                .show();
    }

    @Override
    public void showLimitDayDialog() {
        new PromptDialog.Builder(this, R.style.dialog_soft_input)
                .setTitle(getString(R.string.xn_limit_day))
                .setMessage(getString(R.string.xn_frequent_operation_note))
                .setPositiveButton(getString(R.string.xn_confirm), null)
                .show();
    }

    @Override
    public void showLimitMonthDialog() {
        new PromptDialog.Builder(this, R.style.dialog_soft_input)
                .setTitle(getString(R.string.xn_limit_month))
                .setMessage(getString(R.string.xn_frequent_operation_note))
                .setPositiveButton(getString(R.string.xn_confirm), null)
                .show();
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void showFrequentLimit(boolean active, long leftMillis) {
        // When active, shows the remaining time formatted by AppUtils.formatDuration. When
        // inactive, hides the error view even if a captcha or code error was showing.
        if (active) {
            errorView.setErrorText(getFormattedString(R.string.xn_frequent_count,
                    AppUtils.formatDuration(leftMillis)));
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Only a click on bindBtn starts presenter.bindPhone.
     */
    public class BindClickListener extends SafeClickListener {

        @Override
        public void onSafeClick(View v) {
            if (v.getId() == R.id.bindBtn) {
                presenter.bindPhone();
            }
        }

    }

    public class AfterTextWatcher implements TextWatcher {

        /**
         * Holds the outer activity so the static helpers can be passed an explicit reference.
         */
        public final BindingPhoneActivity activity;

        public AfterTextWatcher() {
            activity = BindingPhoneActivity.this;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keep the error visible while the input still matches the rejected value or a limit countdown runs
            boolean limit = isTagMatched(activity, R.id.captchaInput, activity.captchaCodeInput.getText())
                    || isTagMatched(activity, R.id.phoneInput, activity.getPhoneNumber())
                    || isTagMatched(activity, R.id.smsCodeInput, activity.smsCodeInput.getText())
                    || activity.presenter.countdownTimer != null && activity.presenter.countdownTimer.active;
            // After a captcha error on "ab12", typing "ab13" ends the match. With no active
            // countdown, the error then hides.
            activity.errorView.setVisibility(limit ? View.VISIBLE : View.GONE);
            refreshGetCodeButton(activity);
            // The bind button needs a phone number accepted by AppUtils.isPhoneValid and an SMS
            // code of at least four characters after trimming. "123 " trims to three characters
            // and leaves the button disabled.
            activity.findViewById(R.id.bindBtn).setEnabled(AppUtils.isPhoneValid(activity.phoneInput.getText())
                    && activity.smsCodeInput.getText().trim().length() >= 4);
        }

    }

    public static boolean isTagMatched(BindingPhoneActivity activity, int viewId, String text) {
        // A view id with no stored tag gives null, so the result is false.
        return text.equals(activity.errorView.getTag(viewId));
    }

    public static void refreshGetCodeButton(BindingPhoneActivity activity) {
        // While the SMS input is counting, the get-code button stays disabled whatever the inputs
        // are. Otherwise it needs a valid phone number and at least four untrimmed captcha
        // characters.
        if (activity.smsCodeInput.counting) {
            activity.smsCodeInput.setGetCodeEnable(false);
        } else {
            boolean canGet = AppUtils.isPhoneValid(activity.phoneInput.getText())
                    && activity.captchaCodeInput.getText().length() >= 4;
            activity.smsCodeInput.setGetCodeEnable(canGet);
        }
    }

}
