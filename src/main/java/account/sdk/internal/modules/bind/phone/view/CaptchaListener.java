/*
 * Holds the bind phone screen and serves as its captcha refresh listener; each refresh shows a
 * loading view first, then has the screen's presenter request a fresh captcha, with no throttling
 * of repeated taps.
 */
package account.sdk.internal.modules.bind.phone.view;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.bind.phone.view.BindingPhoneActivity;
import com.transsion.xuanniao.account.comm.widget.CaptchaCodeInput;

/**
 * A tap on the captcha image fetches a new captcha.
 */
public class CaptchaListener implements CaptchaCodeInput.OnRefreshListener {
    public final BindingPhoneActivity activity;

    public CaptchaListener(BindingPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.showLoading(activity.getString(R.string.xn_loading));
        activity.presenter.requestCaptcha();
    }
}
