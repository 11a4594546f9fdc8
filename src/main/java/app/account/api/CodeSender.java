/*
 * Starts the server calls of a verification-code flow for one scene: requesting a code, checking a
 * code, and requesting a captcha. Each call stamps the scene code given to the constructor and a
 * fixed client id onto its request. Code and captcha requests go through ApiRequest to a full URL,
 * and only after isNetworkConnected passes. Code checks are wrapped by CommReq.generateReq and
 * sent through RequestSender, which picks a crypt or plain path from the session's cryptoEnabled
 * flag.
 */
package app.account.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import app.common.security.ClientConfig;
import app.common.session.AccountSession;
import app.common.http.ApiCallback;
import app.common.http.ApiRequest;
import app.common.http.RequestSender;
import app.common.ui.tips.SessionHelper;
import app.common.util.AppUtils;

import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.AcquireCodeReq;
import com.transsion.xuanniao.account.model.data.CommReq;
import com.transsion.xuanniao.account.model.data.VerifyCodeReq;

import java.util.HashMap;

/**
 * 验证码发送发起工具
 */
public class CodeSender {

    /**
     * Scene code copied into every request this object builds; it is public and non-final, so
     * changing it affects all later calls.
     */
    public String sceneCode;

    public CodeSender(String sceneCode){
        this.sceneCode = sceneCode;
    }

    /**
     * Requests a code for the scene; when no network is found, no request is made and the callback
     * is never invoked.
     */
    public <T> void acquireCode(Context context, AcquireCodeReq req, ApiCallback<T> callback){
        req.setSceneCode(sceneCode);
        req.setClientId("YOUR_CLIENT_ID");
        String path = "/sdk/verification/acquire-code";
        if(isNetworkConnected(context)) {
            new ApiRequest().execute(context, AppUtils.buildUrl(path), req, callback);
        } else {
            // With no request sent, no response will arrive to end the loading state, so the
            // indicator is hidden here before the network error is shown.
            if (context instanceof BaseActivity) {
                ((BaseActivity)context).hideLoading();
            }
            SessionHelper.ErrorHandler.showNetworkError(context);
        }
    }

    /**
     * Checks a code; unlike the two acquire calls it does no network check first, and exceptions
     * from building or sending the request go to the caller.
     */
    public <T> void verifyCode(Context context, VerifyCodeReq req, ApiCallback<T> callback) throws Exception{
        req.setSceneCode(sceneCode);
        req.setClientId("YOUR_CLIENT_ID");
        // The verify id is the current time in milliseconds, and it is copied into the config so
        // the request and the callback share the same id.
        req.setVerifyId(String.valueOf(System.currentTimeMillis()));
        ClientConfig config = AccountSession.SessionHolder.INSTANCE.newConfig();
        config.verifyId = req.getVerifyId();
        // The callback gets the same config that generateReq uses to build the body.
        callback.config = config;
        Object body = CommReq.generateReq(context, config, req);
        RequestSender sender = new RequestSender(context);
        // The session's cryptoEnabled flag picks the -crypt endpoint; both endpoints receive the
        // same body.
        if(AccountSession.SessionHolder.INSTANCE.cryptoEnabled) {
            sender.send("/sdk/verification/verify-code-crypt", body, callback);
        } else {
            sender.send("/sdk/verification/verify-code", body, callback);
        }
    }

    public <T> void acquireCaptcha(Context context, ApiCallback<T> callback){
        // The captcha body is a plain map holding only the scene code and client id, with no
        // CommReq wrapping.
        HashMap<String, String> body = new HashMap<>();
        body.put("sceneCode", sceneCode);
        body.put("clientId", "YOUR_CLIENT_ID");
        String path = "/sdk/verification/acquire-captcha";
        if(isNetworkConnected(context)) {
            new ApiRequest().execute(context, AppUtils.buildUrl(path), body, callback);
        } else {
            if (context instanceof BaseActivity) {
                ((BaseActivity)context).hideLoading();
            }
            SessionHelper.ErrorHandler.showNetworkError(context);
        }
    }

    // 判断当前是否有可用网络（WiFi、移动数据、VPN 或以太网）
    private static boolean isNetworkConnected(Context context) {
        // A null context or a missing ConnectivityManager counts as offline rather than throwing.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            // From API 23 the active network's transports decide, so an active network using any
            // transport other than these four counts as offline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = manager.getActiveNetwork();
                if (network == null) {
                    return false;
                }
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities == null) {
                    return false;
                }
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
            // Older versions fall back to the deprecated NetworkInfo connection state.
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null) {
                return false;
            }
            return info.isConnected();
        } catch (Exception e) {
            // Any exception from the system service is logged and treated as offline.
            e.printStackTrace();
            return false;
        }
    }

}
