/*
 * Runs one pending authorization request from another app. It looks the request up by id, sends
 * the user to the login screen when the stored login flag is off, and otherwise checks
 * connectivity and asks the server for an authorization code using the caller's app parameters.
 * The reply decides the outcome: an error ends the request with an error bundle, a scopes list
 * hands the request to a second screen, and a code is either exchanged for a token or returned
 * with the current account's profile. The request object is the shared state, and nearly every
 * path either sets a result on it or passes its id on before finishing.
 */
package com.transsion.xuanniao.account.auth.view;

import app.auth.presenter.AuthPresenter;
import app.auth.presenter.AuthView;
import app.auth.callback.AuthActivityCallback;
import app.auth.callback.RefreshTokenCallback;
import app.common.util.AppUtils;
import app.common.http.ApiRequest;
import app.common.session.AccountSession;
import app.common.ui.tips.SessionHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.auth.data.AuthTokenRes;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.login.view.LoginActivity;
import com.transsion.xuanniao.account.model.data.AccountRes;
import com.transsion.xuanniao.account.model.data.LoginRes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class PalmAuthActivity extends BaseActivity implements AuthView {

    public static int lastErrorCode;
    /**
     * Set before the first token refresh, so a second 40055 reply ends the flow with an error
     * instead of refreshing again; being an instance field, a new activity starts with it false.
     */
    public boolean refreshAttempted = false;
    /**
     * Looked up by id in onCreate, which finishes early when it is null; later methods use it
     * without a null check, and outcomes are delivered through its setResult and onCancel.
     */
    public PalmAuthRequest authRequest;
    /**
     * Its view field points at this activity from onCreate until onDestroy clears it.
     */
    public AuthPresenter authPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String requestId = null;
        // The saved-state id is preferred so a recreated activity reattaches to the same request;
        // the launch intent is the fallback.
        if (savedInstanceState != null) {
            requestId = savedInstanceState.getString("auth_request");
        }
        if (requestId == null) {
            requestId = getIntent().getStringExtra("auth_request");
        }

        authRequest = PalmAuthManager.getInstance(this).getAuthRequest(requestId);

        // With no id, or an id the manager no longer knows, there is nothing to report to, so the
        // activity just closes.
        if (authRequest == null) {
            finish();
            return;
        }
        authPresenter = new AuthPresenter();
        authPresenter.view = this;

        SharedPreferences sp = getSharedPreferences("AccountPrefs", MODE_PRIVATE);
        // A missing flag reads as false, so an unset preference counts as logged out.
        boolean isLoggedIn = sp.getBoolean("is_logged_in", false);

        if (!isLoggedIn) {
            Intent intent = new Intent(this, LoginActivity.class);
            // The login screen gets the caller's package and the request id so it can pick the
            // request up again; this activity finishes without setting a result.
            intent.putExtra("isFinish", true);
            intent.putExtra("source", authRequest.getAuthParam().getPkgName());
            intent.putExtra("auth_request", authRequest.getAuthRequestId());
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.xn_activity_palm_auth);
            // The layout is set before the flow starts because the flow shows a loading indicator
            // right away.
            startAuthFlow();
        }
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the indicator whenever the screen stops, so it does not stay up after the activity
        // is no longer visible.
        hideLoading();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (authRequest != null) {
            // Saving the id lets onCreate find the same request again after recreation.
            outState.putString("auth_request", authRequest.getAuthRequestId());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (authRequest != null) {
            // Telling the request it was cancelled lets the caller know the user backed out.
            authRequest.onCancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (authPresenter != null) {
            // Drops the presenter's reference to this destroyed activity.
            authPresenter.view = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void startAuthFlow() {

        // Below API 23 the legacy NetworkInfo check is used; from API 23 on, the active network
        // counts only if it has Wi-Fi, cellular, Ethernet or VPN transport. An exception during
        // the check leaves connected false, so it is treated as offline.
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != cm) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    connected = ni != null && ni.isConnected();
                } else {
                    Network n = cm.getActiveNetwork();
                    if (n != null) {
                        NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                        //以下情况视为可用
                        connected = nc != null && (
                                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                        nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                        nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                        nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!connected) {
            // Offline ends the request with 40103 before any request is sent.
            finishWithError(40103, "network unavailable");
            return;
        }

        PalmAuthParam param = authRequest.getAuthParam();
        Map<String, String> headers = new HashMap<>();
        // The bearer token comes from the current session, and the Language header comes from a
        // localized string resource, so it follows the device's UI language.
        headers.put("Authorization", "Bearer " + AccountSession.SessionHolder.INSTANCE.getAccessToken());

        Resources resources = getResources();
        String language = "";
        if (resources != null) {
            language = resources.getString(R.string.xn_language);
        }
        headers.put("Language", language);

        headers.put("Client-ID", param.getAppid());
        headers.put("AppSign", param.getAppSign());
        headers.put("AppPackage", param.getPkgName());
        // Query parameters start from the caller's auth parameters, then the fixed grant and
        // response types are added, replacing any same-named keys.
        Map<String, String> params = param.toMap();

        params.put("grant_type", "authorization_code");
        params.put("response_type", "code");

        showLoading(getString(R.string.xn_loading_login));

        authPresenter.httpGet(headers, params, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("com.palm.id.log", Log.getStackTraceString(e));
                // A transport failure ends the request with 40104 and the exception text, then
                // records a failure event with the same code.
                finishWithError(40104, e.getMessage());
                Bundle bundle = new Bundle();
                bundle.putString("appid", authRequest.getAuthParam().getAppid());
                bundle.putString("version", "1.0.0.5");
                bundle.putString("result", "failure");
                bundle.putInt("errcode", 40104);

                new AthenaCust("sdk_auth_scope_result", 7710)
                    .trackCommon(bundle, null)
                    .submit();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    String res = response.body().string();
                    JSONObject jsonObject = new JSONObject(res);
                    int errorCode = jsonObject.optInt("errorCode", 0);
                    // Errors come in two shapes: a positive errorCode, whose text is in
                    // error_description, or a positive numeric code, whose text is in message. For
                    // example, {"code":40055} while refreshAttempted is false starts a refresh,
                    // while {"errorCode":7} finishes with 7.
                    if (errorCode > 0 || jsonObject.optInt("code", 0) > 0) {
                        if (errorCode > 0) {
                            finishWithError(errorCode, jsonObject.optString("error_description"));
                        } else {
                            errorCode = jsonObject.optInt("code", 0);

                            // on 40055 refresh the login token once instead of failing
                            if (errorCode == 40055 && !refreshAttempted) {
                                refreshAttempted = true;
                                refreshToken(PalmAuthActivity.this);

                            } else {
                                finishWithError(errorCode, jsonObject.optString("message"));
                            }
                        }

                        // The failure event is recorded on every error branch, including the
                        // refresh branch, and carries the errorCode resolved above.
                        Bundle bundle = new Bundle();
                        bundle.putString("appid", authRequest.getAuthParam().getAppid());
                        bundle.putString("version", "1.0.0.5");
                        bundle.putString("result", "failure");
                        bundle.putInt("errcode", errorCode);

                        new AthenaCust("sdk_auth_scope_result", 7710)
                                .trackCommon(bundle, null)
                                .submit();
                    } else {
                        // The returned state must equal the one the caller sent. A missing state
                        // makes getString throw, which the outer catch reports as 40104.
                        String state = jsonObject.getString("state");
                        if (!TextUtils.equals(state, param.getState())) {
                            finishWithError(40104, "state data error");
                            return;
                        }
                        String code;

                        if (!jsonObject.has("code")) {
                            // A reply that carries scopes but no code records a success event and
                            // passes the raw reply JSON and the request id to the second screen,
                            // which continues the request.
                            if (jsonObject.has("scopes")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("appid", authRequest.getAuthParam().getAppid());
                                bundle.putString("version", "1.0.0.5");
                                bundle.putString("result", "success");

                                new AthenaCust("sdk_auth_scope_result", 7710)
                                    .trackCommon(bundle, null)
                                    .submit();

                                Intent intent = new Intent(PalmAuthActivity.this, PalmAuthActivity2.class);
                                intent.putExtra("scopes", jsonObject.toString());
                                intent.putExtra("auth_request", authRequest.getAuthRequestId());
                                startActivity(intent);
                                finish();
                            }
                            return;
                        } else {
                            code = jsonObject.getString("code");
                        }

                        // The caller's parameters decide whether the code is exchanged for a token
                        // here or handed back directly.
                        if (param.isReqToken()) {
                            requestTokenByCode(PalmAuthActivity.this, code);
                        } else {
                            // The direct reply puts user_info and linked_id in the bundle only
                            // when an account is present, while token_info is always attempted.
                            // open_id becomes an empty string when it is absent, because optString
                            // is used.
                            AccountRes accountRes = AccountSession.SessionHolder.INSTANCE.getAccount();
                            Bundle bundle = new Bundle();
                            try {
                                if (accountRes != null) {
                                    JSONObject userInfo = new JSONObject();
                                    userInfo.put("nickName", accountRes.nickname);
                                    userInfo.put("userName", accountRes.username);
                                    userInfo.put("avatarUrl", accountRes.avatarUrl);
                                    bundle.putString("user_info", userInfo.toString());
                                    // linked_id is the String hashCode of the account id, written
                                    // in decimal; for example, an id of "a" gives "97".
                                    bundle.putString("linked_id", String.valueOf(accountRes.xuanniaoId.hashCode()));
                                }
                                JSONObject tokenInfo = new JSONObject();
                                tokenInfo.put("auth_code", jsonObject.getString("code"));
                                tokenInfo.put("open_id", jsonObject.optString("open_id"));
                                bundle.putString("token_info", tokenInfo.toString());
                            } catch (Exception e) {
                                Log.d("com.palm.id.log", Log.getStackTraceString(e));
                            }

                            Bundle eventBundle = new Bundle();
                            eventBundle.putString("appid", authRequest.getAuthParam().getAppid());
                            eventBundle.putString("version", "1.0.0.5");
                            eventBundle.putString("result", "success");

                            new AthenaCust("sdk_auth_result", 7710)
                                    .trackCommon(eventBundle, null)
                                    .submit();

                            authRequest.setResult(bundle);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    // Any other problem, such as a non-JSON body or a missing body, ends the
                    // request with 40104 and the exception message.
                    Log.d("com.palm.id.log", Log.getStackTraceString(e));
                    finishWithError(40104, e.getMessage());
                }
            }
        });
    }

    /**
     * Builds a result bundle from the code and message, delivers it through the request and closes
     * the activity. It needs authRequest to be non-null.
     */
    public final void finishWithError(int code, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("error_code", code);
        bundle.putString("error_message", message);
        authRequest.setResult(bundle);
        finish();
    }

    /**
     * Static, so the activity is passed in explicitly. It repeats the same connectivity rule,
     * sends the caller's parameters plus the code and grant type, and hands the activity and the
     * code to the token callback, which handles the reply.
     */
    public static void requestTokenByCode(PalmAuthActivity activity, String code) {

        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != cm) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    connected = ni != null && ni.isConnected();
                } else {
                    Network n = cm.getActiveNetwork();
                    if (n != null) {
                        NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                        //以下情况视为可用
                        connected = nc != null && (
                                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                        nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                        nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                        nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!connected) {
            // As in startAuthFlow, offline ends the request with 40103 before any request is sent.
            activity.finishWithError(40103, "network unavailable");
            return;
        }

        PalmAuthRequest authRequest = activity.authRequest;
        Map<String, String> params = authRequest.getAuthParam().toMap();
        params.put("code", code);
        params.put("grant_type", "authorization_code");

        try {
            activity.authPresenter.requestAccessToken(params, new AuthActivityCallback(activity, activity, AuthTokenRes.class, code));
        } catch (Exception e) {
            activity.finishWithError(40104, e.getMessage());
            Bundle bundle = new Bundle();
            bundle.putString("appid", authRequest.getAuthParam().getAppid());
            bundle.putString("version", "1.0.0.5");
            bundle.putString("result", "failure");
            bundle.putInt("errcode", 40104);

            new AthenaCust("sdk_auth_result", 7710)
                    .trackCommon(bundle, null)
                    .submit();
        }
    }

    /**
     * Sends the session's refresh token to the refresh endpoint, with the activity passed to the
     * refresh callback. Here the offline case hides the loading indicator and shows a network
     * error message instead of finishing the request.
     */
    public static void refreshToken(PalmAuthActivity activity) {
        Context context = activity.getApplicationContext();
        Map<String, String> params = new HashMap<>();
        params.put("refreshToken", AccountSession.SessionHolder.INSTANCE.getRefreshToken());
        Callback callback = new RefreshTokenCallback(activity, activity, LoginRes.SdkToken.class, context);

        boolean connected = false;
        // A null context skips the check, which leaves connected false and leads to the offline
        // branch.
        if(context != null){
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != cm) {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        NetworkInfo ni = cm.getActiveNetworkInfo();
                        connected = ni != null && ni.isConnected();
                    } else {
                        Network n = cm.getActiveNetwork();
                        if (n != null) {
                            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                            //以下情况视为可用
                            connected = nc != null && (
                                    nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                            nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                            nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                            nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (connected) {
            new ApiRequest().execute(context, AppUtils.buildUrl("/sdk/login/refresh-token"), params, callback);
        } else {
            activity.hideLoading();
            SessionHelper.ErrorHandler.showNetworkError(context);
        }
    }
}
