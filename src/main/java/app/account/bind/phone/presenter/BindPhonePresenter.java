/*
 * Drives the phone-binding screen. It fetches a captcha image, sends an SMS code using the captcha
 * answer and ticket, then submits the phone number and SMS code to bind. Every ApiCallback handler
 * first checks isViewAttached, so results that arrive after the view detaches are dropped, and
 * each retry re-runs the same method. captchaTicket is shared state: requestCaptcha stores it and
 * requestVerificationCode sends it, so a captcha must be fetched before a code is requested. When
 * captcha requests are rate-limited, the limit's end time is saved and a CountdownTimer reports
 * the remaining time to the view.
 */
package app.account.bind.phone.presenter;

import app.account.api.CodeSender;
import app.account.api.ProfileApi;
import app.common.http.ApiCallback;
import app.common.prefs.LoginStateStore;
import app.common.prefs.PrefsEditor;
import app.common.timer.CountdownTimer;
import app.common.util.AppUtils;

import android.text.TextUtils;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.bind.phone.view.BindingPhoneActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.model.data.AcquireCodeReq;
import com.transsion.xuanniao.account.model.data.AcquireCodeRes;
import com.transsion.xuanniao.account.model.data.BindReq;
import com.transsion.xuanniao.account.model.data.CaptchaRes;
import com.transsion.xuanniao.account.model.data.CountryData;
import com.transsion.xuanniao.account.model.data.EncryptRes;

public class BindPhonePresenter extends BasePresenter<BindPhoneView> {
    public ProfileApi profileApi = new ProfileApi();
    public CodeSender codeSender = new CodeSender("BIND");
    /**
     * Ticket from the last successful captcha response, sent with the user's captcha answer in
     * requestVerificationCode and replaced by each new captcha.
     */
    public String captchaTicket;
    /**
     * Filled lazily by getCountryCode; stays null until the first lookup.
     */
    public String countryCode;

    /**
     * The only live countdown, because startCountdown cancels the old timer before replacing it.
     */
    public CountdownTimer countdownTimer;

    /**
     * Sends the entered phone number and SMS code. The loading indicator shown here is hidden by
     * each callback branch and by the catch block, unless the view has detached.
     */
    public void bindPhone() {
        getActivity().showLoading(getActivity().getString(R.string.xn_loading));

        BindReq bindReq = new BindReq();
        bindReq.setPhone(view.getPhoneNumber());
        bindReq.setVerificationCode(view.getSmsCode());
        try {
            profileApi.bindPhoneEmail(getActivity(), bindReq, new ApiCallback<EncryptRes>(getActivity(), EncryptRes.class) {
                @Override
                public void onSuccess(int httpCode, EncryptRes res, String tag) {
                    if (!isViewAttached()) {
                        return;
                    }
                    getActivity().hideLoading();
                    view.onSuccess();
                }

                @Override
                public void onFailure(BaseData data, String tag) {
                    if (!isViewAttached()) {
                        return;
                    }
                    getActivity().hideLoading();
                    // Codes 400100 and 400001 get screen-specific messages; every other code falls
                    // back to the default ApiCallback handling.
                    if (data.code == 400100) {
                        view.showCannotBindDialog();
                    } else if (data.code == 400001) {
                        view.showSmsCodeError();
                    } else {
                        super.onFailure(data, tag);
                    }
                }

                @Override
                public void onRetry() {
                    if (!isViewAttached()) {
                        return;
                    }
                    bindPhone();
                }
            });
        } catch (Exception e) {
            // An exception thrown while issuing the bind call is reported as the network being
            // unavailable.
            e.printStackTrace();
            getActivity().hideLoading();
            getActivity().showToast(getActivity().getString(R.string.xn_net_unavailable));
        }
    }

    public void requestCaptcha() {
        codeSender.acquireCaptcha(getActivity(), new ApiCallback<CaptchaRes>(getActivity(), CaptchaRes.class) {
            @Override
            public void onSuccess(int httpCode, CaptchaRes res, String tag) {
                if (!isViewAttached()) {
                    return;
                }
                getActivity().hideLoading();
                // The ticket is stored before the image is shown, so the next code request carries
                // the ticket that matches the captcha on screen.
                captchaTicket = res.getCaptchaTicket();
                // The response carries the image as Base64, which is decoded before the view
                // receives it.
                view.showCaptcha(AppUtils.decodeBase64(res.getCaptchaBase64()));
            }

            @Override
            public void onFailure(BaseData data, String tag) {
                if (!isViewAttached()) {
                    return;
                }
                getActivity().hideLoading();
                if (data.code == 400407) {
                    // Captcha requests are limited: remember the end time and count down to it
                    if (data.errorExtend != null) {
                        // The end time is saved under key_captcha_limit_bind so the limit outlasts
                        // this presenter, and the same end time then starts the on-screen
                        // countdown.
                        PrefsEditor prefsEditor = LoginStateStore.getInstance(getActivity());
                        long endTime = data.errorExtend.getEndTime();
                        prefsEditor.edit();
                        prefsEditor.editor.putLong("key_captcha_limit_bind", endTime);
                        prefsEditor.apply();
                        startCountdown(data.errorExtend.getEndTime());
                    }
                } else {
                    super.onFailure(data, tag);
                }
                // Runs after every failure branch, including the rate limit and the default case,
                // so the captcha input is reset whatever the cause.
                view.resetCaptcha();
            }

            @Override
            public void onRetry() {
                if (!isViewAttached()) {
                    return;
                }
                requestCaptcha();
            }
        });
    }

    /**
     * Start countdown
     */
    public void startCountdown(long endTime) {
        // For example, an endTime 60000 ms ahead gives remainMills of 60000 and a 60-second
        // countdown. An end time already passed gives zero or less, so nothing starts and any
        // running timer is left alone.
        long remainMills = endTime - System.currentTimeMillis();
        if (remainMills > 0) {
            // Cancel any running timer first so that only one timer drives showFrequentLimit at a
            // time.
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            countdownTimer = new CountdownTimer(new CountdownTimer.CountdownListener() {
                @Override
                public void onFinish() {
                    // When the countdown ends, the limit display is switched off with zero time
                    // remaining.
                    view.showFrequentLimit(false, 0);
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    view.showFrequentLimit(true, millisUntilFinished);
                }
            });
            // The timer runs for the relative remaining milliseconds, not until the absolute end
            // time.
            countdownTimer.duration = remainMills;
            countdownTimer.start();
        }
    }

    /**
     * Asks the server to text a code to the entered phone, proving the captcha with the user's
     * answer plus captchaTicket.
     */
    public void requestVerificationCode() {
        getActivity().showLoading(getActivity().getString(R.string.xn_loading));
        AcquireCodeReq acquireCodeReq = new AcquireCodeReq();
        acquireCodeReq.setCaptchaCode(view.getCaptchaCode());
        acquireCodeReq.setCaptchaTicket(captchaTicket);
        acquireCodeReq.setPhone(view.getPhoneNumber());
        codeSender.acquireCode(getActivity(), acquireCodeReq, new ApiCallback<AcquireCodeRes>(getActivity(), AcquireCodeRes.class) {
            @Override
            public void onSuccess(int httpCode, AcquireCodeRes res, String tag) {
                if (!isViewAttached()) {
                    return;
                }
                getActivity().hideLoading();
                view.onCodeSent();
            }

            @Override
            public void onFailure(BaseData data, String tag) {
                if (!isViewAttached()) {
                    return;
                }
                getActivity().hideLoading();
                // The day and month limits only show dialogs. A 400100 failure and any unlisted
                // code also request a fresh captcha, while 400001 keeps the current one.
                if (data.code == 400408) {
                    view.showLimitDayDialog();
                } else if (data.code == 400409) {
                    view.showLimitMonthDialog();
                } else if (data.code == 400100) {
                    view.showCaptchaError();
                    requestCaptcha();
                } else if (data.code == 400001) {
                    view.showSmsCodeError();
                } else {
                    super.onFailure(data, tag);
                    requestCaptcha();
                }
            }

            @Override
            public void onRetry() {
                if (!isViewAttached()) {
                    return;
                }
                requestVerificationCode();
            }
        });
    }

    /**
     * Resolves the country code from the view context and caches it. A null or empty cached value
     * triggers another lookup.
     */
    public String getCountryCode() {
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = CountryData.getCountryCode(view.getViewContext());
        }
        return countryCode;
    }

    /**
     * Assumes the view's context is a BindingPhoneActivity; any other context type makes the cast
     * throw ClassCastException.
     */
    public final BindingPhoneActivity getActivity() {
        return (BindingPhoneActivity) view.getViewContext();
    }
}
