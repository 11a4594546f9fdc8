/*
 * Gives each Robolectric test a fresh stub account server and a way to drive the SDK's
 * asynchronous HTTP calls to completion. startServer runs before every test: it starts the server,
 * points AppUtils.baseUrl at it and clears stored login data, so no test sees another test's
 * session. stopServer shuts the server down after each test. login chains captcha, SMS code and
 * code login through the SDK's own callers, reading the expected codes back from the server.
 * Result keeps each callback's outcome, and its await polls the static await, which keeps idling
 * the main looper so that answers posted there get delivered.
 */
package com.transsion.xuanniao.account;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.AcquireCodeReq;
import com.transsion.xuanniao.account.model.data.AcquireCodeRes;
import com.transsion.xuanniao.account.model.data.CaptchaRes;
import com.transsion.xuanniao.account.model.data.LoginByCodeReq;
import com.transsion.xuanniao.account.model.data.LoginRes;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import accountserver.AccountServer;
import app.account.api.CodeSender;
import app.account.api.LoginApi;
import app.common.prefs.LoginStateStore;
import app.common.http.ApiCallback;
import app.common.http.ApiRequest;
import app.common.session.AccountSession;
import app.common.util.AppUtils;

/**
 * Starts the stub account server on a free port for each test and points the SDK at it.
 */
public abstract class ServerTest {
    /**
     * Created anew for every test in startServer; subclasses read codes from it and set limits on
     * it.
     */
    public AccountServer server;
    public Context context;

    @Before
    public void startServer() {
        context = RuntimeEnvironment.getApplication();
        server = new AccountServer();
        // baseUrl is read only after start, so it carries the port the server was given.
        server.start(0);
        // AppUtils.baseUrl is static, so it must be set again before every test; tests that swap
        // in another server overwrite it.
        AppUtils.baseUrl = server.baseUrl();
        AppUtils.clearLoginData(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in through the SDK's own calls and keeps the tokens and account in the session. */
    public LoginRes login(String phone) throws Exception {
        // Each step feeds the next: the captcha ticket from the first answer, the server's code
        // for that ticket, then the SMS ticket, and finally the server's last SMS code for the
        // phone.
        CodeSender sender = new CodeSender("LOGIN");
        Result<CaptchaRes> captcha = new Result<>(context, CaptchaRes.class);
        sender.acquireCaptcha(context, captcha);
        AcquireCodeReq req = new AcquireCodeReq();
        req.setPhone(phone);
        req.setCaptchaTicket(captcha.await().data.captchaTicket);
        req.setCaptchaCode(server.captchaCode(req.captchaTicket));
        Result<AcquireCodeRes> sent = new Result<>(context, AcquireCodeRes.class);
        sender.acquireCode(context, req, sent);
        LoginByCodeReq loginReq = new LoginByCodeReq();
        loginReq.phone = phone;
        loginReq.ticket = sent.await().data.ticket;
        loginReq.verificationCode = server.lastSmsCode(phone);
        Result<LoginRes> login = new Result<>(context, LoginRes.class);
        new LoginApi().loginByCode(context, loginReq, login);
        LoginRes res = login.await().data;
        // The login answer alone does not fill the session, so the tokens and account are copied
        // into the shared holder and needLogin is cleared; later calls in the test then run as
        // this account.
        AccountSession.SessionHolder.INSTANCE.setAccessToken(res.sdkToken.accessToken);
        AccountSession.SessionHolder.INSTANCE.setRefreshToken(res.sdkToken.refreshToken);
        AccountSession.SessionHolder.INSTANCE.setAccount(res.account);
        LoginStateStore store = LoginStateStore.getInstance(context);
        store.setNeedLogin(false);
        store.apply();
        return res;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) {
        // The deadline is fixed at 10 000 ms after the first call. Each pass idles, checks, then
        // sleeps 10 ms, so a condition set by an HTTP thread is seen within about one pass.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Callbacks posted to Robolectric's main looper stay queued until it is idled, so
                // without this step Result.done would never turn true.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // If the condition throws, the test fails with that exception as the cause, and the
            // condition is not tried again.
            throw new AssertionError(e);
        }
        // Reached only when the deadline passes and the condition is still false.
        fail("condition not met in time");
    }

    /** Waits until no HTTP call is running, then runs what the answers posted to the main thread. */
    public static void awaitAnswers() {
        // The dispatcher counts calls still running on CLIENT's threads. Once that count is zero,
        // the final idle delivers whatever they posted just before finishing.
        await(() -> ApiRequest.CLIENT.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A callback that keeps what it is called with. */
    public static class Result<T> extends ApiCallback<T> {
        /**
         * data is set only on success and error only on failure; done marks either, so await
         * returns in both cases.
         */
        public T data;
        public BaseData error;
        public boolean done;
        public int retries;

        public Result(Context context, Class<T> clazz) {
            super(context, clazz);
        }

        @Override
        public void onSuccess(int httpCode, T data, String tag) {
            this.data = data;
            done = true;
        }

        @Override
        public void onFailure(BaseData data, String tag) {
            // The base failure handling still runs first; acquireCodeErrors relies on the toast it
            // leaves.
            super.onFailure(data, tag);
            error = data;
            done = true;
        }

        @Override
        public void onRetry() {
            // A retry is only counted here and the request is not sent again, so a test that wants
            // the retry must issue it itself.
            retries++;
        }

        /**
         * Returns this, so a call can chain straight to data or error.
         */
        public Result<T> await() {
            ServerTest.await(() -> done);
            return this;
        }
    }
}
