/*
 * Callbacks the bind phone presenter uses to read the form and report each outcome to the screen.
 * Each error case has its own method, such as a wrong captcha, a wrong SMS code, or a day or month
 * limit.
 */
package app.account.bind.phone.presenter;

import android.graphics.Bitmap;

import app.common.mvp.BaseView;

/**
 * What BindPhonePresenter asks of the bind phone screen.
 */
public interface BindPhoneView extends BaseView {
    /** "country code-number", without a plus sign. */
    String getPhoneNumber();

    String getSmsCode();

    String getCaptchaCode();

    void showCaptcha(Bitmap bitmap);

    void resetCaptcha();

    void onCodeSent();

    void onSuccess();

    void showCaptchaError();

    void showSmsCodeError();

    void showCannotBindDialog();

    void showLimitDayDialog();

    void showLimitMonthDialog();

    void showFrequentLimit(boolean active, long leftMillis);
}
