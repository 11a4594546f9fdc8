/*
 * Tests of the set-password and verify-password screens, plus two static helpers that
 * VerifyPhoneActivityTest reuses. submitPassword types into SetPwdActivity, confirms, and waits
 * for the screen to finish. verify calls PasswordApi.verifyPassword directly, encrypted with the
 * presenters' key, and returns the server's error or null. Each test logs in first because both
 * screens act on the current session's account.
 */
package com.transsion.xuanniao.account.pwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.ServerTest;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.pwd.view.SetPwdActivity;
import com.transsion.xuanniao.account.pwd.view.VerifyPwdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.account.api.PasswordApi;
import app.common.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest extends ServerTest {
    /** The key the presenters encrypt passwords with. */
    public static final String KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC591VlH9xM+TZYuWM4WZnxKYryc6xrGWco+jDFRfMNyLmET3bcEPnaCkZNcuVxjFvofiXfN4yNXFFY7iSysLzZ5GdnvAwYne8ONRxJuX2ixvMYduBhaPj2AAfEHZ6H3yo2kV6q8CX3CGzmLkz8pDPia9wmafjXSxObaPFgOEF0GwIDAQAB";

    /** Submits the password on a SetPwdActivity started with the intent; waits for it to finish. */
    public static SetPwdActivity submitPassword(Intent intent, String password) {
        SetPwdActivity activity = Robolectric.buildActivity(SetPwdActivity.class, intent).setup().get();
        activity.passwordInput.setText(password);
        activity.findViewById(R.id.confirmBtn).performClick();
        // Finishing is the only completion signal; callers check the result code themselves.
        await(activity::isFinishing);
        return activity;
    }

    /** What the server answers PasswordApi.verifyPassword: null when it accepts the password. */
    public static BaseData verify(Context context, String password) throws Exception {
        Result<BaseData> result = new Result<>(context, BaseData.class);
        // Encrypted with the key the screens use, so the server checks the same form of the
        // password the screens submit.
        new PasswordApi().verifyPassword(context, AppUtils.encrypt(password, KEY), result);
        // The answer's error member: null means the server accepted the password.
        return result.await().error;
    }

    @Test
    public void setsNewPasswordWhileLoggedIn() throws Exception {
        login("234-8012345678");
        // While logged in, no old password is asked for, and the new one must then verify.
        SetPwdActivity activity = submitPassword(new Intent(context, SetPwdActivity.class), "Secret123");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(verify(context, "Secret123"));
    }

    @Test
    public void verifiesPassword() throws Exception {
        login("234-8012345678");
        submitPassword(new Intent(context, SetPwdActivity.class), "Secret123");
        // Opened only after a password was set, so there is one to check against.
        VerifyPwdActivity activity = Robolectric.buildActivity(VerifyPwdActivity.class).setup().get();

        activity.passwordInput.setText("Wrong1234");
        activity.findViewById(R.id.confirmBtn).performClick();
        // A wrong password leaves the screen open and shows the error in errorView rather than
        // finishing.
        await(() -> activity.errorView.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.xn_pwd_wrong), activity.errorView.getText().toString());
        assertFalse(activity.isFinishing());

        activity.passwordInput.setText("Secret123");
        activity.findViewById(R.id.confirmBtn).performClick();
        // The correct password finishes the screen with RESULT_OK.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
