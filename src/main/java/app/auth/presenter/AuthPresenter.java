/*
 * Sends the auth screen's two network calls. One is an asynchronous GET to the authorize endpoint
 * built from query parameters and headers. The other is a token request posted through ApiRequest
 * to /client/token-crypt. The GET uses an OkHttpClient owned by this presenter and hands the reply
 * to the caller's OkHttp Callback. The token request needs an attached view, since its context is
 * taken from it.
 */
package app.auth.presenter;

import app.common.session.AccountSession;
import app.common.security.ClientConfig;
import app.common.http.ApiCallback;
import app.common.http.ApiRequest;
import app.common.util.AppUtils;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.gslb.GslbSdk;
import com.transsion.xuanniao.account.auth.data.AuthTokenReq;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.model.data.CommReq;

import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AuthPresenter extends BasePresenter<AuthView> {
    /**
     * Built once per presenter in the initializer below, with 40-second connect and read timeouts,
     * and shared by every httpGet call.
     */
    public final OkHttpClient httpClient;

    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(40, TimeUnit.SECONDS);
        builder.readTimeout(40, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    public void httpGet(final Map<String, String> headers, Map<String, String> params, final Callback callback) {
        // The authorize path is passed through GslbSdk.getDomain before the query is added.
        String requestUrl = GslbSdk.getDomain(AppUtils.buildUrl("/oauth/authorize"), true);
        // With no parameters the URL gets no '?'.
        if (params.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(requestUrl);
            sb.append("?");

            StringBuilder stringBuilder = new StringBuilder();
            try {
                // Example: {scope="a b"} becomes "?scope=a+b"; URLEncoder turns spaces into '+',
                // and pairs are joined with '&' in the map's iteration order.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("&");
                    }
                    stringBuilder.append(String.format(
                            "%s=%s",
                            URLEncoder.encode(entry.getKey(), "UTF-8"), URLEncoder.encode(entry.getValue(), "UTF-8")
                    ));
                }
            } catch (Exception e) {
                // If encoding fails, the pairs already appended are still used and the rest are
                // dropped.
                Log.d("com.palm.id.log", Log.getStackTraceString(e));
            }

            sb.append(stringBuilder.toString());
            requestUrl = sb.toString();
        }

        Log.d("com.palm.id.log", "url = " + requestUrl);


        final Request.Builder httpRequest = new Request.Builder().url(requestUrl).get();
        if (headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Headers with an empty or null name or value are skipped.
                if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    httpRequest.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }

        Call httpCall = httpClient.newCall(httpRequest.build());
        // enqueue returns at once; the callback runs later on an OkHttp worker thread.
        httpCall.enqueue(callback);
    }

    /**
     * Missing keys become null fields.
     */
    public void requestAccessToken(Map<String, String> params, ApiCallback apiCallback) throws Exception {
        AuthTokenReq req = new AuthTokenReq();
        req.setClientId(params.get("client_id"));
        req.setRedirectUri(params.get("redirect_uri"));
        req.setScope(params.get("scope"));
        req.setCode(params.get("code"));
        req.setGrantType(params.get("grant_type"));

        // The same fresh config is stored on the callback and used to build the request body, so
        // both sides of the call share it.
        ClientConfig clientConfig = AccountSession.SessionHolder.INSTANCE.newConfig();
        apiCallback.config = clientConfig;
        Object commReq = CommReq.generateReq(view.getViewContext(), clientConfig, req);
        // The body wrapped by CommReq is posted, and the reply goes to apiCallback.
        new ApiRequest().execute(view.getViewContext(), AppUtils.buildUrl("/client/token-crypt"), commReq, apiCallback);
    }
}
