/*
 * Exercises third-party sign-in through the stub server: the on-screen flow via PalmAuthActivity
 * and PalmAuthActivity2, the silent flow via PalmIntentService, token refresh, logout broadcasts
 * and error codes. request registers a client on the server and queues an auth request with
 * PalmAuthManager; auth or onHandleIntent then picks that request up by its id. Tests poll
 * request.result or errorCode for the outcome. answer replaces the server with a fixed-reply
 * HttpServer to force a mismatched state or an expiry, and next waits for the activity a flow
 * launches.
 */
package com.transsion.xuanniao.account.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.ServerTest;
import com.transsion.xuanniao.account.api.PalmIntentService;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity2;
import com.transsion.xuanniao.account.login.view.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import app.common.session.AccountSession;
import app.common.util.AppUtils;
import app.push.NotifyHandler;
import app.push.SessionEvents;

@RunWith(RobolectricTestRunner.class)
public class PalmAuthTest extends ServerTest {
    /**
     * Written as country code, dash, number, the form the stub server keys accounts by.
     */
    static final String PHONE = "234-8012345678";
    /**
     * The shared session singleton; tests read it and change it directly to force expiry and
     * logout cases.
     */
    final AccountSession session = AccountSession.SessionHolder.INSTANCE;

    /**
     * Registers the same client before every queued request. scope is a space-separated list; with
     * reqToken false the answer carries an auth code, with true an access token.
     */
    PalmAuthRequest request(String scope, String state, boolean reqToken) {
        server.registerClient("app1", "sign1", "com.example.app");
        PalmAuthRequest request = new PalmAuthRequest(
                new PalmAuthParam("app1", "sign1", "com.example.app", "app1://back", scope, state, reqToken));
        PalmAuthManager.getInstance(context).addAuthRequest(request);
        return request;
    }

    /**
     * setup runs the activity's creation callbacks, which start the flow for the request whose id
     * is in the extra.
     */
    PalmAuthActivity auth(PalmAuthRequest request) {
        return Robolectric.buildActivity(PalmAuthActivity.class, new Intent(context, PalmAuthActivity.class)
                .putExtra("auth_request", request.getAuthRequestId())).setup().get();
    }

    /** Points the SDK at a server that runs first, then answers every call with body. */
    static HttpServer answer(String body, Runnable first) throws Exception {
        // The actual port is read back after start to build baseUrl.
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", exchange -> {
            // first runs on the server's thread before every reply, so a test can change state,
            // such as going offline, while a call is in flight.
            first.run();
            byte[] bytes = body.getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
        // Overrides the stub server's address for the rest of the test; the stub itself is still
        // stopped in stopServer.
        AppUtils.baseUrl = "http://127.0.0.1:" + fake.getAddress().getPort();
        return fake;
    }

    void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both are cleared so that the SDK's network check finds no connection.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * Polls until the flow sets result; a cancelled request or one handed to login keeps result
     * null, so those tests check it directly instead.
     */
    static Bundle result(PalmAuthRequest request) {
        await(() -> request.result != null);
        return request.result;
    }

    static JSONObject tokenInfo(PalmAuthRequest request) throws Exception {
        return new JSONObject(result(request).getString("token_info"));
    }

    Intent next(Class<?> expected) {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; each poll takes the next
        // started activity off the queue.
        await(() -> (next[0] = shadowOf((Application) context).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void loggedInGivesCodeOrTokens() throws Exception {
        login(PHONE);
        PalmAuthRequest request = request("", "s1", false);
        auth(request);
        // Without tokens the answer has an auth code starting with ac_ and an open id starting
        // with op_; the nickname ends in the phone's last four digits, 5678.
        assertTrue(tokenInfo(request).getString("auth_code").startsWith("ac_"));
        assertTrue(tokenInfo(request).getString("open_id").startsWith("op_"));
        assertEquals("User5678", new JSONObject(request.result.getString("user_info")).getString("nickName"));

        PalmAuthRequest tokens = request("", "s2", true);
        auth(tokens);
        assertTrue(tokenInfo(tokens).getString("access_token").startsWith("cat_"));
        // Both requests give the same open id, so it stays fixed for one user and one client.
        assertEquals(tokenInfo(request).getString("open_id"), tokenInfo(tokens).getString("open_id"));
    }

    @Test
    public void newScopesAskForConsent() throws Exception {
        login(PHONE);
        PalmAuthRequest allowed = request("profile email", "s1", true);
        auth(allowed);
        // Scopes that have not been granted yet open the consent screen, which lists one scope per
        // line.
        PalmAuthActivity2 consent = Robolectric.buildActivity(PalmAuthActivity2.class,
                next(PalmAuthActivity2.class)).setup().get();
        assertEquals("profile\nemail\n", ((TextView) consent.findViewById(R.id.scopes)).getText().toString());
        // Expired before Allow is pressed, so granting also goes through a token refresh and still
        // yields a token.
        server.expireAccessTokens();
        consent.findViewById(R.id.allowBtn).performClick();
        assertTrue(tokenInfo(allowed).getString("access_token").startsWith("cat_"));

        PalmAuthRequest denied = request("phone", "s2", false);
        auth(denied);
        Robolectric.buildActivity(PalmAuthActivity2.class, next(PalmAuthActivity2.class)).setup().get()
                .findViewById(R.id.denyBtn).performClick();
        // Deny marks the request cancelled and leaves it without a result.
        assertTrue(denied.cancelled);
        assertNull(denied.result);
    }

    @Test
    public void expiredTokenIsRefreshedOnceElseLoginOpens() throws Exception {
        login(PHONE);
        String refresh = session.getRefreshToken();
        server.expireAccessTokens();
        PalmAuthRequest request = request("", "s1", false);
        auth(request);
        assertTrue(tokenInfo(request).has("auth_code"));
        // The refresh replaced the stored refresh token.
        assertNotEquals(refresh, session.getRefreshToken());

        server.expireAccessTokens();
        // With an unknown refresh token the refresh fails; the user is signed out, and
        // LoginActivity opens carrying the same request id.
        session.setRefreshToken("rt_unknown");
        PalmAuthRequest refused = request("", "s2", false);
        auth(refused);
        assertEquals(refused.getAuthRequestId(), next(LoginActivity.class).getStringExtra("auth_request"));
        assertFalse(context.getSharedPreferences("AccountPrefs", 0).getBoolean("is_logged_in", true));
        assertNull(session.getAccessToken());
        assertNull(refused.result);
    }

    @Test
    public void silentAuthAndLogout() throws Exception {
        login(PHONE);
        PalmIntentService service = Robolectric.buildService(PalmIntentService.class).create().get();
        PalmAuthRequest request = request("", "s1", false);
        service.onHandleIntent(new Intent("intent.action.SILENT_PALM_ID_AUTH")
                .putExtra("auth_request", request.getAuthRequestId()));
        assertTrue(tokenInfo(request).getString("auth_code").startsWith("ac_"));
        PalmAuthRequest tokens = request("", "s2", true);
        service.onHandleIntent(new Intent("intent.action.SILENT_PALM_ID_AUTH")
                .putExtra("auth_request", tokens.getAuthRequestId()));
        assertTrue(tokenInfo(tokens).getString("access_token").startsWith("cat_"));

        List<Intent> said = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                said.add(intent);
            }
        }, new IntentFilter("intent.action.SILENT_LOGOUT"));
        String access = session.getAccessToken();
        service.onHandleIntent(new Intent("intent.action.SILENT_LOGOUT"));
        // Logout is answered by a local broadcast. The first one has no error_code, and a global
        // login-state broadcast also goes out.
        await(() -> said.size() == 1);
        assertFalse(said.get(0).hasExtra("error_code"));
        assertNull(session.getAccessToken());
        assertFalse(context.getSharedPreferences("AccountPrefs", 0).getBoolean("is_logged_in", true));
        assertEquals(AppUtils.ACTION_LOGIN_STATE, shadowOf((Application) context).getBroadcastIntents().get(0).getAction());

        // Putting back the token that was already logged out makes the server refuse it with
        // 40055, which arrives as error_code on the second broadcast.
        session.setAccessToken(access);
        service.onHandleIntent(new Intent("intent.action.SILENT_LOGOUT"));
        await(() -> said.size() == 2);
        assertEquals(40055, said.get(1).getIntExtra("error_code", 0));
    }

    @Test
    public void offlineAndWrongStateFail() throws Exception {
        login(PHONE);
        PalmIntentService service = Robolectric.buildService(PalmIntentService.class).create().get();
        // Every call is answered with state other, which does not match the request's state, so
        // both flows fail with 40104.
        HttpServer wrong = answer("{\"state\":\"other\",\"code\":\"ac_1\"}", () -> { });
        PalmAuthRequest byScreen = request("", "s1", false);
        auth(byScreen);
        assertEquals(40104, result(byScreen).getInt("error_code"));
        PalmAuthRequest silent = request("", "s2", false);
        service.onHandleIntent(new Intent("intent.action.SILENT_PALM_ID_AUTH")
                .putExtra("auth_request", silent.getAuthRequestId()));
        await(() -> silent.errorCode == 40104);
        wrong.stop(0);

        goOffline();
        PalmAuthRequest offline = request("", "s3", false);
        auth(offline);
        // Offline, both flows fail with 40103; the silent one sets errorCode before onHandleIntent
        // returns, so no wait is needed.
        assertEquals(40103, result(offline).getInt("error_code"));
        service.onHandleIntent(new Intent("intent.action.SILENT_PALM_ID_AUTH")
                .putExtra("auth_request", offline.getAuthRequestId()));
        assertEquals(40103, offline.errorCode);
    }

    @Test
    public void offlineAtRefreshShowsTheTipAndWaits() throws Exception {
        login(PHONE);
        // The reply says expired and goes offline first, so the refresh that follows finds no
        // network.
        HttpServer expired = answer("{\"code\":40055}", this::goOffline);
        PalmAuthRequest request = request("", "s1", false);
        PalmAuthActivity activity = auth(request);
        await(() -> context.getString(R.string.xn_net_unavailable).equals(ShadowToast.getTextOfLatestToast()));
        expired.stop(0);
        // The flow stops with the dialog closed, no result and the screen still open.
        assertFalse(activity.loadingDialog.isShowing());
        assertNull(request.result);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void notifyHandlerAnnouncesWhenAsked() {
        Bundle ask = new Bundle();
        // The same bundle is reused, so the second call sees notify true. Three calls must give
        // exactly two broadcasts.
        NotifyHandler.handleNotification(context, SessionEvents.LOGOUT, ask);
        ask.putBoolean("notify", true);
        NotifyHandler.handleNotification(context, SessionEvents.LOGOUT, ask);
        NotifyHandler.handleNotification(context, SessionEvents.LOGOUT, null);
        assertEquals(2, shadowOf((Application) context).getBroadcastIntents().size());
    }
}
