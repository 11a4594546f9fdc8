/*
 * Forwards the get-code tap straight to the bind phone presenter's requestVerificationCode; the
 * listener keeps no state and makes no checks of its own.
 */
package account.sdk.internal.modules.bind.phone.view;

import com.transsion.xuanniao.account.bind.phone.view.BindingPhoneActivity;
import com.transsion.xuanniao.account.comm.widget.SmsCodeInput;

/**
 * "Get code" asks the server to send an SMS code to the phone entered.
 */
public class SmsCodeListener implements SmsCodeInput.OnGetCodeListener {
    public final BindingPhoneActivity activity;

    public SmsCodeListener(BindingPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGetCode() {
        activity.presenter.requestVerificationCode();
    }
}
