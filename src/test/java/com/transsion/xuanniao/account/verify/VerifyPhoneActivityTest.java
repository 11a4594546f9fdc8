/*
 * Tests of the phone-verification screen that starts a password reset. start opens the screen,
 * waits for the presenter's captcha ticket, and types the phone digits. sendCode answers the
 * current captcha from the server and asks for an SMS code; the presenter's ticket becoming
 * non-null shows the send succeeded. The reset test goes on into SetPwdActivity and checks that
 * only the new password still verifies. The error test walks one screen through a wrong captcha,
 * the resend interval, a wrong SMS code and the captcha limit, lowering server limits part-way
 * through.
 */
package com.transsion.xuanniao.account.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.ServerTest;
import com.transsion.xuanniao.account.model.data.CountryData;
import com.transsion.xuanniao.account.pwd.PasswordScreensTest;
import com.transsion.xuanniao.account.pwd.view.SetPwdActivity;
import com.transsion.xuanniao.account.verify.view.VerifyPhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.common.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class VerifyPhoneActivityTest extends ServerTest {

    private VerifyPhoneActivity start() {
        VerifyPhoneActivity activity = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
        // The ticket is set when the first captcha arrives; typing before then would race that
        // load.
        await(() -> activity.presenter.captchaTicket != null);
        activity.phoneInput.editText.setText("8012345678");
        return activity;
    }

    /** Types the code of the current captcha and asks for an SMS code. */
    private void sendCode(VerifyPhoneActivity activity) {
        // Reads the answer for whichever ticket is current, so after a wrong answer has replaced
        // the captcha it types the new one.
        activity.captchaCodeInput.editText.setText(server.captchaCode(activity.presenter.captchaTicket));
        activity.smsCodeInput.getCodeButton.performClick();
    }

    private String error(VerifyPhoneActivity activity) {
        return activity.errorView.getText().toString();
    }

    @Test
    public void resetsPasswordByPhone() throws Exception {
        // Built with the country code the device reports, so it matches the number the screen
        // forms from the typed digits.
        String phone = CountryData.getCountryCode(context) + "-8012345678";
        login(phone);
        // Gives the account an old password, then drops the login, because the reset runs without
        // a session.
        PasswordScreensTest.submitPassword(new Intent(context, SetPwdActivity.class), "Old12345");
        AppUtils.clearLoginData(context);

        VerifyPhoneActivity activity = start();
        sendCode(activity);
        // A non-null ticket shows the code was sent before its value is read.
        await(() -> activity.presenter.ticket != null);
        activity.smsCodeInput.editText.setText(server.lastSmsCode(phone));
        activity.findViewById(R.id.nextBtn).performClick();
        // Verifying finishes this screen and starts SetPwdActivity to carry the reset on.
        await(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetPwdActivity.class.getName(), next.getComponent().getClassName());
        SetPwdActivity setPwd = PasswordScreensTest.submitPassword(next, "New12345");
        assertEquals(Activity.RESULT_OK, shadowOf(setPwd).getResultCode());

        // The first login sent a code to this phone moments ago, and a second one inside the
        // resend interval would be refused.
        server.smsResendInterval = 0;   // the reset ended the session: log in again
        login(phone);
        // The new password verifies and the old one is refused with the password error code.
        assertNull(PasswordScreensTest.verify(context, "New12345"));
        assertEquals(400003, PasswordScreensTest.verify(context, "Old12345").code);
    }

    @Test
    public void showsVerifyErrors() {
        VerifyPhoneActivity activity = start();

        // a wrong captcha is reported and replaced
        String firstTicket = activity.presenter.captchaTicket;
        // A fixed wrong answer spends the captcha, so the presenter must fetch another one, which
        // shows as a new ticket.
        activity.captchaCodeInput.editText.setText("abcd");
        activity.smsCodeInput.getCodeButton.performClick();
        await(() -> !firstTicket.equals(activity.presenter.captchaTicket));
        assertEquals(context.getString(R.string.xn_captcha_wrong), error(activity));

        // a second code within the resend interval, then again after it with the kept captcha
        sendCode(activity);
        await(() -> activity.presenter.ticket != null);
        String smsTicket = activity.presenter.ticket;
        // A second request straight away, reusing the captcha that just worked, must hit the
        // resend interval and show the too-often error.
        activity.presenter.requestVerifyCode();
        await(() -> error(activity).equals(context.getString(R.string.xn_code_too_often)));
        server.smsResendInterval = 0;
        // With the interval at zero the same request succeeds and yields a new SMS ticket, showing
        // the captcha stayed valid for resends.
        activity.presenter.requestVerifyCode();
        await(() -> !smsTicket.equals(activity.presenter.ticket));

        // a wrong SMS code
        activity.smsCodeInput.editText.setText("1234");
        // A code that doesn't match the one sent leaves the screen open with the SMS error.
        activity.findViewById(R.id.nextBtn).performClick();
        await(() -> error(activity).equals(context.getString(R.string.xn_sms_code_wrong)));
        assertFalse(activity.isFinishing());

        // the captcha limit: its end is kept and counted down
        server.captchaMax = 2;
        activity.captchaCodeInput.imageView.performClick();
        // The limit text is formatted with an empty argument and compared as a prefix, because the
        // part filled in varies.
        await(() -> error(activity).startsWith(context.getString(R.string.xn_captcha_limit, "")));
        // The limit's end is stored in shared preferences under this screen's key and must lie in
        // the future, and the presenter's countdown towards it must be running.
        long end = context.getSharedPreferences("AccountPrefs", 0).getLong("key_captcha_limit_reset_pwd", 0);
        assertTrue(end > System.currentTimeMillis());
        assertTrue(activity.presenter.countdownTimer.active);
    }
}
