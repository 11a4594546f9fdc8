/*
 * Listens on the phone input's country-code area and opens CountryPickerActivity for a result. The
 * activity matches the reply by the countryRequestCode it supplies, and reads the chosen code from
 * the returned intent when handling results.
 */
package account.sdk.internal.modules.bind.phone.view;

import android.content.Intent;

import com.transsion.xuanniao.account.bind.phone.view.BindingPhoneActivity;
import com.transsion.xuanniao.account.bind.phone.view.CountryPickerActivity;
import com.transsion.xuanniao.account.comm.widget.PhoneInput;

/**
 * A tap on the country code opens the country picker; its result comes back under countryRequestCode.
 */
public class PhoneInputListener implements PhoneInput.InputListener {
    public final BindingPhoneActivity activity;

    public PhoneInputListener(BindingPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCcClick() {
        activity.startActivityForResult(new Intent(activity, CountryPickerActivity.class), activity.countryRequestCode);
    }
}
