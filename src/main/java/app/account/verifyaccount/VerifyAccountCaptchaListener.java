/*
 * Refresh listener for the captcha input on the phone verification screen. Each refresh shows the
 * loading dialog, then asks the activity's presenter to download a new captcha image.
 */
package app.account.verifyaccount;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.widget.CaptchaCodeInput;
import com.transsion.xuanniao.account.verify.view.VerifyPhoneActivity;

public class VerifyAccountCaptchaListener implements CaptchaCodeInput.OnRefreshListener {
    public final VerifyPhoneActivity activity;
    public VerifyAccountCaptchaListener(VerifyPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.showLoading(activity.getString(R.string.xn_loading));
        activity.presenter.requestCaptcha();
    }
}
