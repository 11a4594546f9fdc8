/*
 * Drives BindingPhoneActivity against the stub server: captcha loading, the SMS code request and
 * its countdown, binding, country picking, and the error and limit paths. open starts the screen
 * for an account id, and openWithCaptcha also waits until the presenter holds a captcha ticket.
 * sendCode fills in the phone and captcha, then waits for the countdown. Numbers are typed without
 * a country code; the server sees them prefixed with the chosen code and a dash.
 */
package com.transsion.xuanniao.account.bind.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.ServerTest;
import com.transsion.xuanniao.account.bind.phone.view.BindingPhoneActivity;
import com.transsion.xuanniao.account.bind.phone.view.CountryPickerActivity;
import com.transsion.xuanniao.account.model.data.CountryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BindingPhoneActivityTest extends ServerTest {

    /**
     * setup runs the creation callbacks, so the presenter starts fetching the captcha at once.
     */
    private BindingPhoneActivity open(String accountId) {
        Intent intent = new Intent(context, BindingPhoneActivity.class).putExtra("accountId", accountId);
        return Robolectric.buildActivity(BindingPhoneActivity.class, intent).setup().get();
    }

    private BindingPhoneActivity openWithCaptcha(String accountId) {
        BindingPhoneActivity a = open(accountId);
        await(() -> a.presenter.captchaTicket != null);
        return a;
    }

    /** Phone and captcha entered, "get code" tapped, waits for the countdown. */
    private void sendCode(BindingPhoneActivity a, String number) {
        a.phoneInput.editText.setText(number);
        // The server's code for the presenter's current ticket, so the captcha check passes.
        a.captchaCodeInput.editText.setText(server.captchaCode(a.presenter.captchaTicket));
        assertTrue(a.smsCodeInput.getCodeButton.isEnabled());
        a.smsCodeInput.getCodeButton.performClick();
        // counting turns true only after the code was sent, so returning here means the request
        // succeeded.
        await(() -> a.smsCodeInput.counting);
    }

    @Test
    public void bindsPhone() throws Exception {
        // Logs in under the device's own country code, so the new number, typed without one, gets
        // that same prefix.
        String cc = CountryData.getCountryCode(context);
        String id = login(cc + "-8012345678").account.xuanniaoId;
        BindingPhoneActivity a = openWithCaptcha(id);
        assertTrue(((TextView) a.findViewById(R.id.tips)).getText().toString().contains(id));
        assertNotNull(((BitmapDrawable) a.captchaCodeInput.imageView.getDrawable()).getBitmap());

        a.phoneInput.editText.setText("8098765432");
        // With only the phone filled in, the button stays disabled; sendCode shows it turns on
        // once the captcha is typed too.
        assertFalse(a.smsCodeInput.getCodeButton.isEnabled());
        sendCode(a, "8098765432");
        assertEquals(a.getString(R.string.xn_sent), ShadowToast.getTextOfLatestToast());
        assertFalse(a.smsCodeInput.getCodeButton.isEnabled());
        // The countdown starts at 60 seconds.
        assertEquals(a.getString(R.string.xn_resend_in, 60), a.smsCodeInput.getCodeButton.getText().toString());

        View bind = a.findViewById(R.id.bindBtn);
        // Bind stays off until an SMS code is typed, then turns on at once.
        assertFalse(bind.isEnabled());
        a.smsCodeInput.editText.setText(server.lastSmsCode(cc + "-8098765432"));
        assertTrue(bind.isEnabled());
        bind.performClick();
        await(a::isFinishing);
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(cc + "-8098765432", shadow.getResultIntent().getStringExtra("phone"));
        // The server now maps the new number to the same account id.
        assertEquals(id, server.accountIdOf(cc + "-8098765432"));
    }

    @Test
    public void resendsWithKeptCaptcha() throws Exception {
        BindingPhoneActivity a = openWithCaptcha(login("234-8012345678").account.xuanniaoId);
        sendCode(a, "8098765432");
        // 61 s of looper time runs the 60 s countdown out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(a.smsCodeInput.counting);
        assertTrue(a.smsCodeInput.getCodeButton.isEnabled());
        // A resend interval of 0 lets the server accept a second code this soon.
        server.smsResendInterval = 0;
        a.smsCodeInput.getCodeButton.performClick();
        // Two toasts in all: one for the first send and one for the resend.
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(a.getString(R.string.xn_sent), ShadowToast.getTextOfLatestToast());
        // The resend reuses the captcha already entered; no new captcha is typed.
        assertTrue(a.smsCodeInput.counting);
    }

    @Test
    public void picksCountry() throws Exception {
        BindingPhoneActivity a = openWithCaptcha(login("44-7700900123").account.xuanniaoId);
        a.phoneInput.ccView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CountryPickerActivity.class.getName(), started.intent.getComponent().getClassName());

        CountryPickerActivity picker = Robolectric.buildActivity(CountryPickerActivity.class, started.intent)
                .setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Position and id are both 3.
        list.performItemClick(null, 3, 3); // United Kingdom
        assertTrue(picker.isFinishing());
        // The picker's result is handed to the binding screen by hand, since Robolectric does not
        // deliver it on its own.
        shadowOf(a).receiveResult(started.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());

        assertEquals("+44", a.phoneInput.ccView.getText().toString());
        sendCode(a, "7700900456");
        assertNotNull(server.lastSmsCode("44-7700900456"));
    }

    @Test
    public void showsCaptchaCodeAndBindErrors() throws Exception {
        String cc = CountryData.getCountryCode(context);
        // This number is logged in first, so it belongs to another account when it is tried below.
        login(cc + "-8011111111");
        BindingPhoneActivity a = openWithCaptcha(login(cc + "-8012345678").account.xuanniaoId);

        // wrong captcha: the error shows and a new captcha is fetched
        String ticket = a.presenter.captchaTicket;
        a.phoneInput.editText.setText("8098765432");
        a.captchaCodeInput.editText.setText("abcd");
        a.smsCodeInput.getCodeButton.performClick();
        // A new ticket shows that the captcha was fetched again after the failure.
        await(() -> !ticket.equals(a.presenter.captchaTicket));
        assertEquals(a.getString(R.string.xn_captcha_error), a.errorView.getText().toString());
        assertEquals(View.VISIBLE, a.errorView.getVisibility());

        // wrong SMS code
        sendCode(a, "8098765432");
        // A successful send hides the earlier error.
        assertEquals(View.GONE, a.errorView.getVisibility());
        a.smsCodeInput.editText.setText("abcd");
        a.findViewById(R.id.bindBtn).performClick();
        await(() -> a.getString(R.string.xn_code_error).equals(a.errorView.getText().toString()));
        assertEquals(View.VISIBLE, a.errorView.getVisibility());

        // a phone bound to another account
        a.phoneInput.editText.setText("8011111111");
        // One second of looper time lets delayed work from the text change run before Bind is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(R.id.bindBtn).performClick();
        // the loading dialog is an AlertDialog too: wait for the one with the title
        await(() -> a.getString(R.string.xn_cannot_bind).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // The screen stays open after the refusal.
        assertFalse(a.isFinishing());

        // a refused code request that answers after the screen is gone is dropped
        a.captchaCodeInput.editText.setText("abcd");
        // The request is made on the presenter directly, and the screen is destroyed before the
        // answer arrives; awaitAnswers then delivers it, and the test passes only if handling it
        // throws nothing.
        a.presenter.requestVerificationCode();
        a.onDestroy();
        awaitAnswers();
    }

    @Test
    public void captchaLimitCountsDownAndResumes() {
        // With a limit of 0, the first captcha request is refused and the screen shows a
        // countdown.
        server.captchaMax = 0;
        BindingPhoneActivity a = open(null);
        await(() -> a.presenter.countdownTimer != null && a.errorView.getVisibility() == View.VISIBLE);
        assertTrue(a.presenter.countdownTimer.active);
        // The text ends in 60:00, or in 59:ss if a second has already passed.
        assertTrue(a.errorView.getText().toString().matches(".* (60:00|59:\\d\\d)"));
        assertEquals(R.drawable.xn_reduction,
                shadowOf(a.captchaCodeInput.imageView.getDrawable()).getCreatedFromResId());
        // The end time of the limit is stored in preferences under a key for the bind scene, so it
        // outlives the screen.
        long end = context.getSharedPreferences("AccountPrefs", 0).getLong("key_captcha_limit_bind", 0);
        assertTrue(end > System.currentTimeMillis());

        server.captchaMax = 10;
        // A new screen reads the stored end and resumes the countdown even though captchas are
        // allowed again. The captcha is still fetched, and the error stays shown.
        BindingPhoneActivity b = open(null);
        assertTrue(b.presenter.countdownTimer.active);
        await(() -> b.presenter.captchaTicket != null);
        assertEquals(View.VISIBLE, b.errorView.getVisibility());
    }
}
