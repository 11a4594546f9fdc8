/*
 * Drives phone verification in three steps: it downloads a captcha image, sends an SMS code to the
 * entered number, then checks that code with the server, all through one CodeSender built with the
 * "RESET_PASSWORD" type. Each request goes out with an ApiCallback whose handlers first return if
 * the view is gone, then hide the loading dialog and route server error codes to specific view
 * methods. The steps pass state through fields: captchaTicket from a captcha download goes with
 * the code request, and ticket from a sent code goes with verification. When captcha downloads are
 * rate-limited, the reset time is saved in preferences and a countdown reports the remaining time
 * to the view.
 */
package app.account.verifyphone;

import app.account.api.CodeSender;
import app.common.http.ApiCallback;
import app.common.prefs.LoginStateStore;
import app.common.prefs.PrefsEditor;
import app.common.timer.CountdownTimer;
import app.common.util.AppUtils;

import android.text.TextUtils;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.model.data.AcquireCodeReq;
import com.transsion.xuanniao.account.model.data.AcquireCodeRes;
import com.transsion.xuanniao.account.model.data.CaptchaRes;
import com.transsion.xuanniao.account.model.data.CountryData;
import com.transsion.xuanniao.account.model.data.VerifyCodeReq;
import com.transsion.xuanniao.account.model.data.VerifyCodeRes;
import com.transsion.xuanniao.account.verify.view.VerifyPhoneActivity;

public class VerifyPhonePresenter extends BasePresenter<VerifyPhoneView> {
    public CodeSender codeSender;
    /**
     * Calling code without a leading plus, filled lazily by getCountryCode or
     * getFormattedCountryCode and looked up again only while empty.
     */
    public String countryCode;
    /**
     * Replaced by each successful captcha download and sent with the next code request alongside
     * the typed captcha text.
     */
    public String captchaTicket;
    /**
     * Set when a code is sent; verifyCode sends whatever value the last successful code request
     * left here.
     */
    public String ticket;
    /**
     * Only one countdown runs at a time, because startCountdown cancels the previous timer before
     * replacing it.
     */
    public CountdownTimer countdownTimer;

    public VerifyPhonePresenter() {
        codeSender = new CodeSender("RESET_PASSWORD");
    }

    // 下载图形验证码
    public void requestCaptcha() {
        ApiCallback<CaptchaRes> callback = new ApiCallback<CaptchaRes>(getActivity(), CaptchaRes.class) {
            @Override
            public void onRetry() {
                // A response that arrives after the view detaches touches no UI, since every
                // handler returns here first.
                if (!isViewAttached()) return;
                requestCaptcha();
            }

            @Override
            public void onFailure(BaseData appData, String tag) {
                if (!isViewAttached()) return;
                getActivity().hideLoading();

                // Only the captcha-limit code is handled locally; any other code goes to the base
                // callback's default failure handling.
                if (appData.code == 400407) {
                    // 超过图形生成最大限制
                    if (appData.errorExtend != null) {
                        // 保存允许重新生成图形验证码的时间
                        PrefsEditor prefsEditor = LoginStateStore.getInstance(getActivity());
                        // startCountdown subtracts System.currentTimeMillis from this value, so it
                        // is an epoch time in milliseconds.
                        long endTime = appData.errorExtend.getEndTime();
                        // edit() is called before prefsEditor.editor is used, and apply()
                        // afterwards persists the end time under the reset-password captcha key.
                        prefsEditor.edit();
                        prefsEditor.editor.putLong("key_captcha_limit_reset_pwd", endTime);
                        prefsEditor.apply();
                        startCountdown(appData.errorExtend.getEndTime());
                    }
                } else {
                    super.onFailure(appData, tag);
                }
                // Runs after either branch, so the view hears of the captcha failure in every
                // failure case.
                view.onCaptchaLoadFailed();
            }

            @Override
            public void onSuccess(int code, CaptchaRes captchaRes, String tag) {
                if (!isViewAttached()) return;
                getActivity().hideLoading();
                // The ticket is stored before the image is shown, so a code request made right
                // after display already carries it.
                captchaTicket = captchaRes.getCaptchaTicket();
                view.showCaptcha(AppUtils.decodeBase64(captchaRes.getCaptchaBase64()));
            }
        };
        codeSender.acquireCaptcha(getActivity(), callback);
    }

    public void startCountdown(long endTime) {
        // Remaining time in milliseconds: an end time 90,000 ms ahead gives time = 90000 and
        // starts a timer, while a past end time gives zero or less, starts nothing and leaves any
        // running timer alone.
        long time = endTime - System.currentTimeMillis();
        if (time > 0) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            countdownTimer = new CountdownTimer(new CountdownTimer.CountdownListener() {
                @Override
                public void onFinish() {
                    if (!isViewAttached()) return;
                    view.updateCaptchaLimit(false, 0);
                }

                @Override
                public void onTick(long time) {
                    if (!isViewAttached()) return;
                    view.updateCaptchaLimit(true, time);
                }
            });
            // The duration is set after construction and before start, so the timer runs for the
            // time left rather than a fixed period.
            countdownTimer.duration = time;
            countdownTimer.start();
        }
    }

    // 请求验证码
    public void requestVerifyCode() {
        getActivity().showLoading(getActivity().getString(R.string.xn_loading));

        // The phone is sent as country code, hyphen, local number, e.g. code "44" and number
        // "12345" become "44-12345".
        AcquireCodeReq req = new AcquireCodeReq();
        req.setCaptchaCode(view.getCaptchaCode());
        req.setCaptchaTicket(captchaTicket);
        req.setPhone(getCountryCode() + "-" + view.getPhoneNumber());

        ApiCallback<AcquireCodeRes> callback = new ApiCallback<AcquireCodeRes>(getActivity(), AcquireCodeRes.class) {
            @Override
            public void onRetry() {
                if (!isViewAttached()) return;
                requestVerifyCode();
            }

            @Override
            public void onFailure(BaseData appData, String tag) {
                if (!isViewAttached()) return;
                getActivity().hideLoading();
                if (appData.code == 400408) {
                    // 超出验证码发送限制
                    view.onCodeLimitExceeded();
                } else if (appData.code == 400409) {
                    // 验证码发送时间间隔短
                    view.onCodeIntervalTooShort();
                } else if (appData.code == 400100) {
                    // 图形验证码错误
                    view.onCaptchaError();
                    // A fresh captcha follows the captcha-error, system-error and default
                    // branches; only the two limit branches keep the current image.
                    requestCaptcha();
                } else if (appData.code == 400000) {
                    // 系统异常
                    if (LoginStateStore.getInstance(getActivity()).isLimitReached()) {
                        // isLimitReached in the stored login state picks the system-error message;
                        // otherwise only the inline send-error flag is raised.
                        view.onSystemError();
                    } else {
                        view.showSendError(true);
                    }
                    requestCaptcha();
                } else {
                    super.onFailure(appData, tag);
                    requestCaptcha();
                }
            }

            @Override
            public void onSuccess(int code, AcquireCodeRes response, String tag) {
                if (!isViewAttached()) return;
                getActivity().hideLoading();
                view.onCodeSent();
                // Kept for verifyCode; showSendError(false) then clears any send error left by an
                // earlier 400000 failure.
                ticket = response.getTicket();
                view.showSendError(false);
            }
        };
        codeSender.acquireCode(getActivity(), req, callback);
    }

    public void verifyCode() {
        getActivity().showLoading(getActivity().getString(R.string.xn_loading_verify_account));
        VerifyCodeReq req = new VerifyCodeReq();
        req.setPhone(getCountryCode() + "-" + view.getPhoneNumber());
        req.setTicket(ticket);
        req.setVerificationCode(view.getVerifyCode());

        // If verifyCode throws before any callback, the dialog is closed and a
        // network-unavailable toast is shown.
        try {
            codeSender.verifyCode(getActivity(), req, new ApiCallback<VerifyCodeRes>(getActivity(), VerifyCodeRes.class) {
                @Override
                public void onRetry() {
                    if (!isViewAttached()) return;
                    verifyCode();
                }

                @Override
                public void onFailure(BaseData appData, String tag) {
                    if (!isViewAttached()) return;
                    getActivity().hideLoading();
                    if (appData.code == 400100) {
                        // 手机验证码错误
                        view.onVerifyCodeError();
                    } else {
                        super.onFailure(appData, tag);
                    }
                }

                @Override
                public void onSuccess(int code, VerifyCodeRes data, String tag) {
                    if (!isViewAttached()) return;
                    view.onVerifySuccess();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().hideLoading();
            getActivity().showToast(getActivity().getString(R.string.xn_net_unavailable));
        }
    }

    // 返回电话区号
    public String getCountryCode() {
        // TextUtils.isEmpty treats null and "" alike, so an empty lookup result is retried on the
        // next call.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = CountryData.getCountryCode(view.getViewContext());
        }
        return countryCode;
    }

    // 返回带有+的电话区号
    public String getFormattedCountryCode() {
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = CountryData.getCountryCode(view.getViewContext());
        }
        // An empty lookup result is returned as is rather than as a lone "+".
        if (TextUtils.isEmpty(countryCode)) {
            return countryCode;
        }
        return "+" + countryCode;
    }

    /**
     * Casts the view's context, so the view must be hosted by VerifyPhoneActivity or every caller
     * fails with ClassCastException.
     */
    public final VerifyPhoneActivity getActivity() {
        return (VerifyPhoneActivity) view.getViewContext();
    }
}
