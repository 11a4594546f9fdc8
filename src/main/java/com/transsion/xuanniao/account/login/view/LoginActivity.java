/*
 * Signs a user in with a phone number and an SMS code. On start it asks for a captcha image. The
 * captcha ticket and the typed captcha go with the phone to request an SMS code, and the ticket
 * from that request is sent with the typed code to log in. captchaTicket and smsTicket carry state
 * between these calls, so a login needs an earlier successful code request. On success onLogin
 * stores the session and login state, loads the cloud config in the background, and may hand over
 * to the auth screen or finish.
 */
package com.transsion.xuanniao.account.login.view;

import app.account.api.CloudConfigApi;
import app.account.api.CodeSender;
import app.account.api.LoginApi;
import app.common.http.ApiCallback;
import app.common.prefs.LoginStateStore;
import app.common.prefs.PrefsEditor;
import app.common.session.AccountSession;
import app.common.util.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonObject;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.comm.widget.CaptchaCodeInput;
import com.transsion.xuanniao.account.comm.widget.PhoneInput;
import com.transsion.xuanniao.account.comm.widget.SmsCodeInput;
import com.transsion.xuanniao.account.model.data.AcquireCodeReq;
import com.transsion.xuanniao.account.model.data.AcquireCodeRes;
import com.transsion.xuanniao.account.model.data.CaptchaRes;
import com.transsion.xuanniao.account.model.data.CountryData;
import com.transsion.xuanniao.account.model.data.LoginByCodeReq;
import com.transsion.xuanniao.account.model.data.LoginRes;

/**
 * Login by phone, image code and SMS code. A login keeps the tokens and account in the session,
 * stores the cloud config and resumes a pending auth request ("auth_request") in PalmAuthActivity;
 * "isFinish" closes this screen afterwards.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
        CaptchaCodeInput.OnRefreshListener, SmsCodeInput.OnGetCodeListener {

    /**
     * One sender for the "LOGIN" scene serves both the captcha and the SMS code requests.
     */
    public final CodeSender codeSender = new CodeSender("LOGIN");
    public PhoneInput phoneInput;
    public CaptchaCodeInput captchaCodeInput;
    public SmsCodeInput smsCodeInput;
    /**
     * Set by each captcha answer; null until the first one arrives.
     */
    public String captchaTicket;
    /**
     * Ticket from the last successful code request; null before one, and sent as it is with the
     * login.
     */
    public String smsTicket;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_login);
        phoneInput = findViewById(R.id.phoneInput);
        captchaCodeInput = findViewById(R.id.captchaCodeInput);
        smsCodeInput = findViewById(R.id.smsCodeInput);
        // The label shows the SIM or locale dialling code with a leading plus, for example "+234".
        phoneInput.setCc("+" + CountryData.getCountryCode(this));
        captchaCodeInput.setCaptchaListener(this);
        smsCodeInput.setSmsCodeListener(this);
        // Enabled at once; this screen does not check the phone before a code request.
        smsCodeInput.setGetCodeEnable(true);
        findViewById(R.id.loginBtn).setOnClickListener(this);
        // Loads the first captcha right away, by the same path a tap on the image takes.
        onRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so its timer no longer updates the button after the screen is
        // gone.
        smsCodeInput.stop();
    }

    public String getPhone() {
        // Builds "code-number" from the SIM or locale country; a typed 8012345678 with no listed
        // country gives "234-8012345678".
        return CountryData.getCountryCode(this) + "-" + phoneInput.getText();
    }

    @Override
    public void onRefresh() {
        codeSender.acquireCaptcha(this, new ApiCallback<CaptchaRes>(this, CaptchaRes.class) {
            @Override
            public void onSuccess(int httpCode, CaptchaRes data, String tag) {
                captchaTicket = data.captchaTicket;
                // Decodes the Base64 image from the answer and shows it in the captcha view.
                captchaCodeInput.setImageBitmap(AppUtils.decodeBase64(data.captchaBase64));
            }
        });
    }

    @Override
    public void onGetCode() {
        AcquireCodeReq req = new AcquireCodeReq();
        req.setPhone(getPhone());
        req.setCaptchaTicket(captchaTicket);
        req.setCaptchaCode(captchaCodeInput.getText());
        codeSender.acquireCode(this, req, new ApiCallback<AcquireCodeRes>(this, AcquireCodeRes.class) {
            @Override
            public void onSuccess(int httpCode, AcquireCodeRes data, String tag) {
                smsTicket = data.ticket;
                // The countdown starts only after the server accepts the request.
                smsCodeInput.startCountdown();
            }

            @Override
            public void onFailure(BaseData data, String tag) {
                super.onFailure(data, tag);
                // A failed request loads a new captcha and ticket, so the next attempt uses a
                // fresh image.
                onRefresh();
            }
        });
    }

    @Override
    public void onClick(View v) {
        LoginByCodeReq req = new LoginByCodeReq();
        req.phone = getPhone();
        req.ticket = smsTicket;
        req.verificationCode = smsCodeInput.getText();
        // Shown before the call; each outcome below dismisses it again.
        showLoading(getString(R.string.xn_loading));
        try {
            new LoginApi().loginByCode(this, req, new ApiCallback<LoginRes>(this, LoginRes.class) {
                @Override
                public void onSuccess(int httpCode, LoginRes data, String tag) {
                    hideLoading();
                    onLogin(data);
                }

                @Override
                public void onFailure(BaseData data, String tag) {
                    hideLoading();
                    super.onFailure(data, tag);
                }
            });
        } catch (Exception e) {
            // Errors thrown while starting the request land here and show the exception message.
            hideLoading();
            showToast(e.getMessage());
        }
    }

    public void onLogin(LoginRes res) {
        // The tokens and account go into the shared session first, before the state store and
        // config load.
        AccountSession.SessionHolder.INSTANCE.setAccessToken(res.sdkToken.accessToken);
        AccountSession.SessionHolder.INSTANCE.setRefreshToken(res.sdkToken.refreshToken);
        AccountSession.SessionHolder.INSTANCE.setAccount(res.account);
        LoginStateStore store = LoginStateStore.getInstance(this);
        // Marks that no login is needed any more; apply then commits the change.
        store.setNeedLogin(false);
        store.apply();
        new CloudConfigApi().loadCloudConfig(this, new ApiCallback<JsonObject>(this, JsonObject.class) {
            @Override
            public void onSuccess(int httpCode, JsonObject data, String tag) {
                PrefsEditor prefs = new PrefsEditor(context);
                prefs.edit();
                // Stores the answer's "config" member as JSON text under "key_cloud_config".
                prefs.editor.putString("key_cloud_config", data.get("config").toString());
                prefs.apply();
            }
        });
        // Present only when another screen opened this login for an auth request.
        String authRequest = getIntent().getStringExtra("auth_request");
        if (authRequest != null) {
            // Clears a PalmAuthActivity that opened this login from below, so none stays blank.
            startActivity(new Intent(this, PalmAuthActivity.class).putExtra("auth_request", authRequest)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // The flag defaults to false, so without it this screen stays open after login.
        if (getIntent().getBooleanExtra("isFinish", false)) {
            finish();
        }
    }
}
