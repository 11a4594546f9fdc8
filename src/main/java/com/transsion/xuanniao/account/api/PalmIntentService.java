/*
 * Handles two background intents: a silent authorization request and a silent logout. Logout posts
 * to the logout endpoint and reports the outcome as a local broadcast with the same action, adding
 * error_code and error_message on failure. An authorization request is looked up by key in
 * PalmAuthManager, checked for connectivity, then sent with the session's bearer token. The reply
 * becomes an error set on the request, a token exchange through requestAuthToken when the caller
 * asked for a token, or an auth code plus user info set as the result. Code 40055 triggers a
 * synchronous token refresh and a resend, and most outcomes are also logged as analytics events.
 */
package com.transsion.xuanniao.account.api;

import app.auth.core.TokenAuthCallback;
import app.auth.presenter.AuthPresenter;
import app.push.NotifyHandler;
import app.push.SessionEvents;
import app.common.http.ApiCallback;
import app.common.http.ApiRequest;
import app.common.security.ClientConfig;
import app.common.session.AccountSession;
import app.common.util.AppUtils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.auth.data.AuthTokenReq;
import com.transsion.xuanniao.account.auth.data.AuthTokenRes;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.CommReq;
import com.transsion.xuanniao.account.model.data.LoginRes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class PalmIntentService extends IntentService {
    public static int logoutRetryCount;
    public PalmIntentService() {
        super("PalmIntentService");
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        // IntentService hands intents here one at a time on its worker thread; a null intent,
        // possible when the service is restarted, is ignored.
        if (intent == null) {
             return;
        }
        // The extra holds only the key under which PalmAuthManager keeps the request, not the
        // request itself.
        String authRequest = intent.getStringExtra("auth_request");
        String action = intent.getAction();
        Log.d("com.palm.id.log", "action = " + action);
        // Any other action is logged and then ignored.
        if ("intent.action.SILENT_PALM_ID_AUTH".equals(action)) {
            handleAuthRequest(this, authRequest);
        } else if ("intent.action.SILENT_LOGOUT".equals(action)) {
            logout(this);
        }
    }

    public final void logout(final Context context) {
        Log.d("com.palm.id.log", "logout");
        // The request carries no body; onRetry starts a fresh logout with the same context.
        new ApiRequest().execute(context, AppUtils.buildUrl("/sdk/login/logout"), null, new ApiCallback<BaseData>(context, BaseData.class) {
            @Override
            public void onRetry() {
                logout(context);
            }

            @Override
            public void onFailure(BaseData data, String tag) {
                // Success and failure share this action; only the failure broadcast carries
                // error_code and error_message.
                Intent localIntent = new Intent("intent.action.SILENT_LOGOUT");
                localIntent.putExtra("error_code", data.code);
                localIntent.putExtra("error_message", data.message);
                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            }

            @Override
            public void onSuccess(int code, BaseData data, String tag) {
                Log.d("com.palm.id.log", "logout onSuccess");
                // Local login data is cleared before the notification and broadcast, so receivers
                // already see the logged-out state.
                AppUtils.clearLoginData(context);
                //登出通知
                NotifyHandler.handleNotification(context, SessionEvents.LOGOUT, null);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.SILENT_LOGOUT"));
            }
        });
    }

    public final void handleAuthRequest(final Context context, final String key) {
        // A key with no stored request ends handling silently, with nothing reported back.
        final PalmAuthRequest authRequest = PalmAuthManager.getInstance(this).getAuthRequest(key);
        if (authRequest == null) {
            return;
        }
        // 检查网络是否可用
        boolean networkConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                // From API 23 the active network's transports decide connectivity, with Wi-Fi,
                // cellular, VPN or Ethernet counting as connected; older versions use
                // NetworkInfo.isConnected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network network = connectivityManager.getActiveNetwork();
                    if (network != null) {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        if (capabilities != null) {
                            networkConnected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                        }
                    }
                } else {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    networkConnected = networkInfo != null && networkInfo.isConnected();
                }
            } catch (Exception e) {
                // An exception while checking leaves networkConnected false, which is then
                // reported as no network.
                e.printStackTrace();
            }
        }
        if (!networkConnected) {
            // The request is failed at once, with no HTTP call and no analytics event.
            authRequest.setException(40103, "network unavailable");
            return;
        }

        final PalmAuthParam param = authRequest.getAuthParam();
        // add Headers
        final Map<String, String> header = new HashMap<>();
        // The current session access token authorizes the call; when the server answers 40055, the
        // branch below refreshes it and resends.
        header.put("Authorization", "Bearer " + AccountSession.SessionHolder.INSTANCE.getAccessToken());
        Resources resources = getResources();
        String lang = "";
        if (resources != null) {
            // Language falls back to an empty string when resources are unavailable.
            lang = resources.getString(R.string.xn_language);
        }
        header.put("Language", lang);
        header.put("Client-ID", param.getAppid());
        header.put("AppSign", param.getAppSign());
        header.put("AppPackage", param.getPkgName());
        // add params
        final Map<String, String> params = param.toMap();
        params.put("grant_type", "authorization_code");
        params.put("response_type", "code");

        AuthPresenter authPresenter = new AuthPresenter();
        authPresenter.httpGet(header, params, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("com.palm.id.log", Log.getStackTraceString(e));
                // Transport errors map to the generic 40104 code with the exception's message.
                authRequest.setException(40104, e.getMessage());
                Bundle bundle = new Bundle();
                bundle.putString("appid", authRequest.getAuthParam().getAppid());
                bundle.putString("version", "1.0.0.5");
                bundle.putString("result", "failure");
                new AthenaCust("sdk_auth_scope_result", 7710).
                        trackCommon(bundle, null).submit();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                JSONObject jsonObject;
                AccountRes accountRes;
                Bundle data;
                try {
                    String json = response.body().string();
                    jsonObject = new JSONObject(json);
                    int errorCode = jsonObject.optInt("errorCode", 0);
                    // The body signals an error in one of two forms, errorCode with
                    // error_description or code with message, and a positive value in either means
                    // failure; e.g. {"code":40055} takes the second branch.
                    if (errorCode > 0 || jsonObject.optInt("code") > 0) {
                        if (errorCode > 0) {
                            authRequest.setException(errorCode, jsonObject.optString("error_description"));
                        } else {
                            int code = jsonObject.optInt("code");
                            // errorCode takes the code value so the analytics event below reports
                            // it whichever form the error used.
                            errorCode = code;
                            String message = jsonObject.optString("message");
                            // refreshSdkToken blocks on a synchronous request; on success the
                            // whole request is resent with the new token, otherwise the 40055
                            // error is set. Either way this branch then logs a failure event and
                            // returns.
                            if (code == 40055) {
                                // 刷新token后重新请求授权
                                if (refreshSdkToken(context)) {
                                    handleAuthRequest(context, key);
                                } else {
                                    authRequest.setException(code, message);
                                }
                            } else {
                                authRequest.setException(code, message);
                            }
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("appid", authRequest.getAuthParam().getAppid());
                        bundle.putString("version", "1.0.0.5");
                        bundle.putString("result", "failure");
                        bundle.putInt("errcode", errorCode);
                        new AthenaCust("sdk_auth_scope_result", 7710).
                                trackCommon(bundle, null).submit();
                        return;
                    }
                    // 比对返回state有误
                    if (!TextUtils.equals(jsonObject.getString("state"), param.getState())) {
                        // Reached on a state mismatch, which fails without an analytics event; a
                        // missing state makes getString throw, and the catch below maps that to
                        // 40104.
                        authRequest.setException(40104, "state data error");
                        return;
                    }
                    // A reply with neither an error nor a code ends handling without a result or
                    // error.
                    if (!jsonObject.has("code")) {
                        return;
                    }
                    // 需要token时用授权码换取accessToken
                    if (param.isReqToken()) {
                        // Hands off to requestAuthToken, which looks up the same request by key
                        // and sends this code to the token endpoint.
                        requestAuthToken(PalmIntentService.this, context, key, jsonObject.getString("code"));
                        return;
                    }
                    accountRes = AccountSession.SessionHolder.INSTANCE.getAccount();
                    data = new Bundle();
                } catch (Exception e) {
                    Log.d("com.palm.id.log", Log.getStackTraceString(e));
                    authRequest.setException(40104, e.getMessage());
                    return;
                }
                // User and token info are built in a separate try, so a failure here is only
                // printed and the possibly partial bundle is still delivered as success.
                try {
                    if (accountRes != null) {
                        data.putString("user_info", new JSONObject()
                                .put("nickName", accountRes.nickname)
                                .put("userName", accountRes.username)
                                .put("avatarUrl", accountRes.avatarUrl).toString());
                        // linked_id is the hash code of the account id as a decimal string, not
                        // the id itself.
                        data.putString("linked_id", String.valueOf(accountRes.xuanniaoId.hashCode()));
                    }
                    // 授权码
                    data.putString("token_info",
                            new JSONObject().put("auth_code",
                                    jsonObject.getString("code")).put("open_id", jsonObject.optString("open_id")).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("appid", authRequest.getAuthParam().getAppid());
                    bundle.putString("version", "1.0.0.5");
                    bundle.putString("result", "success");
                    new AthenaCust("sdk_auth_result", 7710).
                            trackCommon(bundle, null).submit();
                    // The result is set after the success event is submitted; if either throws,
                    // the request fails with 40104 instead.
                    authRequest.setResult(data);
                } catch (Exception e) {
                    Log.d("com.palm.id.log", Log.getStackTraceString(e));
                    authRequest.setException(40104, e.getMessage());
                }
            }
        });
    }

    public static boolean refreshSdkToken(Context context) {
        //执行token刷新
        Map<String, String> params = new HashMap<>();
        // The refresh request sends only the stored refresh token.
        params.put("refreshToken", AccountSession.SessionHolder.INSTANCE.getRefreshToken());

        // requestSync returns the Response directly, so the caller waits here until the refresh
        // endpoint answers.
        Response response = new ApiRequest().requestSync(context, AppUtils.buildUrl("/sdk/login/refresh-token"), params);
        try {
            // Both session tokens are replaced only on a 2xx reply; a non-2xx reply closes the
            // response and returns false, and any exception also returns false.
            if (response.isSuccessful()) {
                String body = response.body().string();
                Log.d("com.palm.id.log", " refreshToken -----> isSuccessful");
                LoginRes.SdkToken sdkToken = new Gson().fromJson(body, LoginRes.SdkToken.class);
                AccountSession.SessionHolder.INSTANCE.setAccessToken(sdkToken.accessToken);
                AccountSession.SessionHolder.INSTANCE.setRefreshToken(sdkToken.refreshToken);
                return true;
            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void requestAuthToken(PalmIntentService palmIntentService, final Context context, String key, String code) {
        // The same connectivity test as in handleAuthRequest runs again before the token exchange.
        final PalmAuthRequest palmAuthRequest = PalmAuthManager.getInstance(palmIntentService).getAuthRequest(key);
        // 检查网络是否可用
        boolean networkConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) palmIntentService.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network network = connectivityManager.getActiveNetwork();
                    if (network != null) {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        if (capabilities != null) {
                            networkConnected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                        }
                    }
                } else {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    networkConnected = networkInfo != null && networkInfo.isConnected();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!networkConnected) {
            palmAuthRequest.setException(40103, "network unavailable");
            return;
        }
        // add params
        Map<String, String> params = palmAuthRequest.getAuthParam().toMap();
        // Only client_id, redirect_uri, scope, code and grant_type from this map are copied into
        // the request body below.
        params.put("code", code);
        params.put("grant_type", "authorization_code");

        try {
            // The callback gets the pending request, its key and the code, and handles the outcome
            // of the exchange.
            ApiCallback callback = new TokenAuthCallback(
                    palmIntentService,
                    context,
                    AuthTokenRes.class,
                    context,
                    palmAuthRequest,
                    key, code
            );

            AuthTokenReq authTokenReq = new AuthTokenReq();
            authTokenReq.setClientId(params.get("client_id"));
            authTokenReq.setRedirectUri(params.get("redirect_uri"));
            authTokenReq.setScope(params.get("scope"));
            authTokenReq.setCode(params.get("code"));
            authTokenReq.setGrantType(params.get("grant_type"));
            // The same ClientConfig instance goes to the callback and to generateReq, which builds
            // the request body from it.
            callback.token = AccountSession.SessionHolder.INSTANCE.getAccessToken();
            ClientConfig clientConfig = AccountSession.SessionHolder.INSTANCE.newConfig();
            callback.config = clientConfig;
            Object commReq = CommReq.generateReq(context, clientConfig, authTokenReq);
            new ApiRequest().execute(context, AppUtils.buildUrl("/client/token-crypt"), commReq, callback);
        } catch (Exception e) {
            // Only exceptions thrown while building or starting the request land here; they fail
            // the request with 40104 and log a failure event.
            palmAuthRequest.setException(40104, e.getMessage());
            Bundle bundle = new Bundle();
            bundle.putString("appid", palmAuthRequest.getAuthParam().getAppid());
            bundle.putString("version", "1.0.0.5");
            bundle.putString("result", "failure");
            bundle.putInt("errcode", 40104);
            new AthenaCust("sdk_auth_result", 7710).
                    trackCommon(bundle, null).submit();
        }
    }
}
