/*
 * Screen side of the phone check in a password reset. The presenter reads the number, captcha and
 * SMS code through it. It reports back captcha loading, send results, server error codes and the
 * verify result.
 */
package app.account.verifyphone;

import android.graphics.Bitmap;

import app.common.mvp.BaseView;

/**
 * The phone step of a password reset.
 */
public interface VerifyPhoneView extends BaseView {

    /** The national number, without the country code. */
    String getPhoneNumber();

    String getCaptchaCode();

    /**
     * The SMS code as the user typed it.
     */
    String getVerifyCode();

    void showCaptcha(Bitmap bitmap);

    void onCaptchaLoadFailed();

    /** While active, the captcha limit is shown with the time left. */
    void updateCaptchaLimit(boolean active, long leftMillis);

    /** 400100 on sending: the captcha was wrong. */
    void onCaptchaError();

    /** 400408: the send limit is reached. */
    void onCodeLimitExceeded();

    /** 400409: a code was sent too short a time ago. */
    void onCodeIntervalTooShort();

    void onSystemError();

    void showSendError(boolean show);

    void onCodeSent();

    /** 400100 on verifying: the SMS code was wrong. */
    void onVerifyCodeError();

    void onVerifySuccess();
}
