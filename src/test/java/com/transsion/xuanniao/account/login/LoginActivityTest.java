/*
 * Robolectric tests of the SMS login screen and of its hand-back to PalmAuthActivity, which holds
 * a pending third-party authorization. fill drives LoginActivity to the point where an SMS code
 * has been requested, taking the captcha answer from the server. authorizeThroughLogin starts an
 * authorization, follows the started intents to the login screen, logs in, and rebuilds
 * PalmAuthActivity from the resume intent until the request holds a result. The tests then check
 * what the SDK's account provider reports and how wrong codes are refused. next() consumes one
 * recorded launch per call, so calls must follow the launches in order.
 */
package com.transsion.xuanniao.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.ServerTest;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity;
import com.transsion.xuanniao.account.login.view.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.common.session.AccountSession;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTest {

    /**
     * Polls the application's record of started activities, using a one-element array so the
     * lambda can hand back the intent it found; each call removes one intent.
     */
    Intent next() {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf((Application) context).getNextStartedActivity()) != null);
        return next[0];
    }

    LoginActivity fill(Intent intent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The screen fetches a captcha on start, and a non-null ticket means that request has
        // answered.
        await(() -> login.captchaTicket != null);
        login.phoneInput.getEdit().setText("8012345678");
        // Takes the answer for this ticket from the server instead of reading the image, so the
        // captcha is always right here.
        login.captchaCodeInput.getEdit().setText(server.captchaCode(login.captchaTicket));
        login.smsCodeInput.getCodeButton.performClick();
        // The SMS ticket appears only after the code request succeeded; callers then read the code
        // itself from the server.
        await(() -> login.smsTicket != null);
        return login;
    }

    /** Opens PalmAuthActivity for a new request, logs in on the LoginActivity it opens, and resumes the request. */
    LoginActivity authorizeThroughLogin(PalmAuthRequest request) {
        // Registers the app id, signature and package that every request in this class carries.
        server.registerClient("app1", "sign1", "com.example.app");
        // The activity is handed only the request's id in the auth_request extra, so the request
        // must already be in the manager.
        PalmAuthManager.getInstance(context).addAuthRequest(request);
        Robolectric.buildActivity(PalmAuthActivity.class, new Intent(context, PalmAuthActivity.class)
                .putExtra("auth_request", request.getAuthRequestId())).setup();

        // Without a usable session, PalmAuthActivity must launch the login screen, and next()
        // picks that launch up.
        LoginActivity login = fill(next());
        login.smsCodeInput.getEdit().setText(server.lastSmsCode(login.getPhone()));
        login.findViewById(R.id.loginBtn).performClick();
        Intent resume = next();
        assertEquals(PalmAuthActivity.class.getName(), resume.getComponent().getClassName());
        // CLEAR_TOP brings the waiting authorization screen back instead of stacking another one,
        // and the login screen finishes itself.
        assertTrue((resume.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(login.isFinishing());
        // Robolectric only records started intents, so the resume intent is delivered by building
        // a PalmAuthActivity from it.
        Robolectric.buildActivity(PalmAuthActivity.class, resume).setup();
        // The flow is complete once the request holds a result.
        await(() -> request.result != null);
        return login;
    }

    @Test
    public void loginCompletesThePendingRequest() throws Exception {
        XNManager.AccountProvider provider = XNManager.getInstance().getAccountProvider();
        // The test starts logged out, so authorization has to pass through the login screen.
        assertFalse(provider.isLogged(context));
        PalmAuthRequest request = new PalmAuthRequest(
                new PalmAuthParam("app1", "sign1", "com.example.app", "app1://back", "", "s1", false));
        LoginActivity login = authorizeThroughLogin(request);
        // The result's token_info JSON must carry an authorization code for the client.
        assertTrue(new JSONObject(request.result.getString("token_info")).has("auth_code"));

        // Logging in also stored the session for the provider: tokens with the prefixes the server
        // issues, and the account id the server gave this phone.
        assertTrue(provider.isLogged(context));
        JSONObject tokens = new JSONObject(provider.getToken(context));
        assertTrue(tokens.getString("access_token").startsWith("at_"));
        assertTrue(tokens.getString("refresh_token").startsWith("rt_"));
        assertEquals(server.accountIdOf(login.getPhone()), new JSONObject(provider.getAccountInfo(context)).getString("xuanniaoId"));
        // The cloud config arrives separately from the login itself, so the test waits for it
        // before reading a key.
        await(() -> !provider.getCloudConfig(context).isEmpty());
        assertEquals("true", new JSONObject(provider.getCloudConfig(context)).getString("login_phone_enabled"));
    }

    @Test
    public void refusedRefreshLoginClearsTheScreenBelow() throws Exception {
        login("234-8012345678");
        // The access token has expired and the refresh token is unknown to the server, so a
        // refresh is refused and authorization must fall back to the login screen.
        server.expireAccessTokens();
        AccountSession.SessionHolder.INSTANCE.setRefreshToken("rt_unknown");
        PalmAuthRequest request = new PalmAuthRequest(
                new PalmAuthParam("app1", "sign1", "com.example.app", "app1://back", "", "s2", false));
        authorizeThroughLogin(request);
        assertTrue(new JSONObject(request.result.getString("token_info")).has("auth_code"));
        // The refused refresh must end in a fresh login, not in a cancelled request.
        assertFalse(request.cancelled);
    }

    @Test
    public void wrongCodesAreRefused() {
        LoginActivity login = fill(new Intent(context, LoginActivity.class));
        // Appending a digit makes the code wrong while the SMS ticket stays valid.
        login.smsCodeInput.getEdit().setText(server.lastSmsCode(login.getPhone()) + "9");
        login.findViewById(R.id.loginBtn).performClick();
        await(() -> "verification code error".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code keeps the screen open for another try.
        assertFalse(login.isFinishing());

        String used = login.captchaTicket;
        login.captchaCodeInput.getEdit().setText("wrong");
        login.smsCodeInput.getCodeButton.performClick();
        // A changed ticket shows that a replacement captcha was fetched after the wrong answer;
        // the toast carries the server's message.
        await(() -> !used.equals(login.captchaTicket));
        assertEquals("captcha error", ShadowToast.getTextOfLatestToast());
    }
}
