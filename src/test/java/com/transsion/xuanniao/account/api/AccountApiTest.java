/*
 * Drives the SDK's API classes end to end against the stub server: captcha and SMS code, login and
 * logout, profile, password, fingerprint, addresses, policy, cloud config and token refresh.
 * Helpers wrap the captcha-then-code chain for the BIND scene, and each test waits on a Result
 * before asserting on its data or its error code. Wrong inputs are made by reading the server's
 * real code and picking a different fixed value, so a wrong guess can never match by chance.
 */
package com.transsion.xuanniao.account.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.ServerTest;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.AcquireCodeReq;
import com.transsion.xuanniao.account.model.data.AcquireCodeRes;
import com.transsion.xuanniao.account.model.data.BindReq;
import com.transsion.xuanniao.account.model.data.CaptchaRes;
import com.transsion.xuanniao.account.model.data.FingerReq;
import com.transsion.xuanniao.account.model.data.VerifyCodeReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.account.api.AddressApi;
import app.account.api.CloudConfigApi;
import app.account.api.CodeSender;
import app.account.api.FingerApi;
import app.account.api.LoginApi;
import app.account.api.PasswordApi;
import app.account.api.PolicyApi;
import app.account.api.ProfileApi;
import app.common.http.RequestSender;
import app.common.session.AccountSession;
import app.common.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AccountApiTest extends ServerTest {
    /**
     * Written as country code, dash, number; the same form is used to look up SMS codes and
     * account ids on the server.
     */
    static final String PHONE = "234-8012345678";
    /**
     * Passed to AppUtils.encrypt for every password sent, both when setting the password and when
     * verifying it.
     */
    static final String KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC591VlH9xM+TZYuWM4WZnxKYryc6xrGWco+jDFRfMNyLmET3bcEPnaCkZNcuVxjFvofiXfN4yNXFFY7iSysLzZ5GdnvAwYne8ONRxJuX2ixvMYduBhaPj2AAfEHZ6H3yo2kV6q8CX3CGzmLkz8pDPia9wmafjXSxObaPFgOEF0GwIDAQAB";

    /**
     * JUnit creates a new instance per test, so every test gets its own sender, and all captcha
     * and code calls share the BIND scene.
     */
    CodeSender sender = new CodeSender("BIND");

    /**
     * Waits for the captcha answer; the result is null if the request failed.
     */
    CaptchaRes captcha() {
        Result<CaptchaRes> res = new Result<>(context, CaptchaRes.class);
        sender.acquireCaptcha(context, res);
        return res.await().data;
    }

    /**
     * Sends whatever captcha code and ticket it is given, so tests can pass wrong or reused
     * values. It returns the finished Result holding either data or error.
     */
    Result<AcquireCodeRes> acquire(String phone, String captchaCode, String ticket) {
        AcquireCodeReq req = new AcquireCodeReq();
        req.setPhone(phone);
        req.setCaptchaTicket(ticket);
        req.setCaptchaCode(captchaCode);
        Result<AcquireCodeRes> res = new Result<>(context, AcquireCodeRes.class);
        sender.acquireCode(context, req, res);
        return res.await();
    }

    Result<AcquireCodeRes> acquire(String phone) {
        CaptchaRes captcha = captcha();
        // The full path: a fresh captcha plus the server's own code for its ticket, so the request
        // passes the captcha check.
        return acquire(phone, server.captchaCode(captcha.captchaTicket), captcha.captchaTicket);
    }

    <T> Result<T> result(Class<T> clazz) {
        return new Result<>(context, clazz);
    }

    @Test
    public void captchaThenCodeThenVerify() throws Exception {
        CaptchaRes captcha = captcha();
        assertNotNull(captcha.captchaTicket);
        assertNotNull(AppUtils.decodeBase64(captcha.captchaBase64));
        String ticket = acquire(PHONE, server.captchaCode(captcha.captchaTicket), captcha.captchaTicket).data.ticket;

        VerifyCodeReq req = new VerifyCodeReq();
        req.setPhone(PHONE);
        req.setTicket(ticket);
        // Picks a code that cannot be the real one: 111111 if the last SMS code is 000000,
        // otherwise 000000.
        req.setVerificationCode("000000".equals(server.lastSmsCode(PHONE)) ? "111111" : "000000");
        Result<Map> wrong = result(Map.class);
        sender.verifyCode(context, req, wrong);
        // A wrong SMS code is refused with 400100, the same code a wrong captcha gets below.
        assertEquals(400100, wrong.await().error.code);
        req.setVerificationCode(server.lastSmsCode(PHONE));
        Result<Map> right = result(Map.class);
        sender.verifyCode(context, req, right);
        assertNull(right.await().error);
    }

    @Test
    public void acquireCodeErrors() {
        CaptchaRes captcha = captcha();
        // Same trick for the captcha: if the real code is 0000, 1111 is sent, otherwise 0000.
        String wrong = "0000".equals(server.captchaCode(captcha.captchaTicket)) ? "1111" : "0000";
        assertEquals(400100, acquire(PHONE, wrong, captcha.captchaTicket).error.code);
        // A ticket that has failed once is refused even with its right code, so every new attempt
        // needs a new captcha.
        assertEquals(400100, acquire(PHONE, server.captchaCode(captcha.captchaTicket), captcha.captchaTicket).error.code);
        assertNull(acquire(PHONE).error);
        // A second request for the same phone straight after a sent code is refused with 400409,
        // and that error's message is the latest toast.
        BaseData tooSoon = acquire(PHONE).error;
        assertEquals(400409, tooSoon.code);
        assertEquals(tooSoon.message, ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both are cleared so that the SDK's network check finds no connection.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        Result<CaptchaRes> offline = result(CaptchaRes.class);
        sender.acquireCaptcha(context, offline);
        // Only the looper is idled here, not await: offline the request is expected never to
        // start, so done stays false and the toast is the only effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.xn_net_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(offline.done);
    }

    @Test
    public void loginAndLogout() throws Exception {
        // login fills the session, so getProfile is sent as this account and returns the id the
        // server holds for PHONE.
        login(PHONE);
        assertEquals(PHONE, AccountSession.SessionHolder.INSTANCE.getAccount().phone);
        Result<AccountRes> profile = result(AccountRes.class);
        new ProfileApi().getProfile(context, profile);
        assertEquals(server.accountIdOf(PHONE), profile.await().data.xuanniaoId);

        Result<Map> logout = result(Map.class);
        new LoginApi().logout(context, logout);
        assertNull(logout.await().error);
        Result<AccountRes> after = result(AccountRes.class);
        new ProfileApi().getProfile(context, after);
        // After logout, the old session is refused with 40055.
        assertEquals(40055, after.await().error.code);
    }

    @Test
    public void profileUpdateAvatarAndBind() throws Exception {
        login(PHONE);
        ProfileApi api = new ProfileApi();
        Result<AccountRes> updated = result(AccountRes.class);
        api.updateProfile(context, Collections.singletonMap("nickname", "Ada"), updated);
        // Awaited so that the following getProfile sees the new nickname.
        updated.await();
        Result<AccountRes> profile = result(AccountRes.class);
        api.getProfile(context, profile);
        assertEquals("Ada", profile.await().data.nickname);

        Result<Map> avatar = result(Map.class);
        // 2048 bytes is accepted; 100 * 1024 * 1024 = 104 857 600 bytes is refused.
        api.generateAvatarUrl(context, "png", 2048L, avatar);
        assertTrue(((String) avatar.await().data.get("avatarUrl")).endsWith(".png"));
        Result<Map> tooBig = result(Map.class);
        api.generateAvatarUrl(context, "png", 100L * 1024 * 1024, tooBig);
        assertNotNull(tooBig.await().error);

        String newPhone = "234-8099999999";
        // Only sends the SMS code to the new number; bindPhoneEmail then needs just the phone and
        // that code, with no ticket.
        acquire(newPhone);
        BindReq bind = new BindReq();
        bind.setPhone(newPhone);
        bind.setVerificationCode(server.lastSmsCode(newPhone));
        Result<Map> bound = result(Map.class);
        api.bindPhoneEmail(context, bind, bound);
        assertNull(bound.await().error);
        Result<AccountRes> again = result(AccountRes.class);
        api.getProfile(context, again);
        assertEquals(newPhone, again.await().data.phone);
    }

    @Test
    public void verifyPassword() throws Exception {
        login(PHONE);
        Result<Map> set = result(Map.class);
        // The password is set by posting straight to /sdk/password/new through RequestSender, and
        // the call is awaited so the password exists before it is verified.
        new RequestSender(context).send("/sdk/password/new",
                Collections.singletonMap("password", AppUtils.encrypt("Secret123", KEY)), set);
        set.await();
        Result<Map> right = result(Map.class);
        new PasswordApi().verifyPassword(context, AppUtils.encrypt("Secret123", KEY), right);
        assertNull(right.await().error);
        Result<Map> wrong = result(Map.class);
        new PasswordApi().verifyPassword(context, AppUtils.encrypt("Secret124", KEY), wrong);
        // A password that is off by one character is refused with 400003.
        assertEquals(400003, wrong.await().error.code);
    }

    @Test
    public void bindAndUnbindFinger() throws Exception {
        login(PHONE);
        FingerReq finger = new FingerReq();
        finger.fingerId = "finger-1";
        Result<Map> bound = result(Map.class);
        new FingerApi().bindFinger(context, finger, bound);
        assertNull(bound.await().error);
        Result<Map> unbound = result(Map.class);
        new FingerApi().unbindFinger(context, finger, unbound);
        assertNull(unbound.await().error);
        // Unbinding the same fingerprint a second time fails, because it is no longer bound.
        Result<Map> unknown = result(Map.class);
        new FingerApi().unbindFinger(context, finger, unknown);
        assertNotNull(unknown.await().error);
    }

    @Test
    public void addressesPolicyAndCloudConfig() throws Exception {
        login(PHONE);
        // The address is added on the server side only, so listAddresses must fetch it over HTTP.
        server.addAddress(PHONE, "1 Marina Road, Lagos");
        Result<Map> addresses = result(Map.class);
        new AddressApi().listAddresses(context, addresses);
        assertEquals("1 Marina Road, Lagos", ((List<?>) addresses.await().data.get("addresses")).get(0));

        Result<Map> policy = result(Map.class);
        // The request asks for en+US, and the answer's language is en-US.
        new PolicyApi().loadPolicy(context, "en+US", policy);
        assertEquals("en-US", policy.await().data.get("language"));

        server.setCloudConfig("feature", "on");
        Result<Map> config = result(Map.class);
        new CloudConfigApi().loadCloudConfig(context, config);
        assertEquals("on", ((Map<?, ?>) config.await().data.get("config")).get("feature"));
    }

    @Test
    public void expiredTokenIsRefreshedAndRetriedOnce() throws Exception {
        login(PHONE);
        String oldToken = AccountSession.SessionHolder.INSTANCE.getAccessToken();
        // After this call the server refuses every access token it has issued, so the next profile
        // call fails and starts a refresh.
        server.expireAccessTokens();
        final ProfileApi api = new ProfileApi();
        final Result<AccountRes> retried = result(AccountRes.class);
        // The first callback's onRetry is the only sign of the retry. It sends the request again
        // with a second Result, and only that second Result is awaited.
        api.getProfile(context, new Result<AccountRes>(context, AccountRes.class) {
            @Override
            public void onRetry() {
                try {
                    api.getProfile(context, retried);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        assertEquals(PHONE, retried.await().data.phone);
        // The session's token has changed, so the refresh stored a new token before the retry was
        // sent.
        assertNotEquals(oldToken, AccountSession.SessionHolder.INSTANCE.getAccessToken());
    }
}
