/*
 * Binds and unbinds a fingerprint for the account by sending an encoded FingerReq to one of two
 * encrypted endpoints. Each method first takes a fresh ClientConfig from the session holder,
 * stores it on the callback and encodes the request with it; only then does it test the active
 * network. The two methods differ only in the endpoint path. Neither reads the session's crypto
 * flag, so both send the encoded body every time.
 */
package app.account.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.CommReq;
import com.transsion.xuanniao.account.model.data.FingerReq;

import app.common.util.AppUtils;
import app.common.http.ApiCallback;
import app.common.http.ApiRequest;
import app.common.security.ClientConfig;
import app.common.session.AccountSession.SessionHolder;
import app.common.ui.tips.SessionHelper;

/**
 * 绑定指纹相关API
 */
public class FingerApi {

    //绑定指纹
    public <T> void bindFinger(Context context, FingerReq fingerReq, ApiCallback<T> callback) throws Exception {
        // The callback receives the same ClientConfig instance that encodes the request below, and
        // it is assigned before any send.
        ClientConfig clientConfig = SessionHolder.INSTANCE.newConfig();
        callback.config = clientConfig;
        // Encoding happens even when no network is found, so any exception from generateReq
        // reaches the caller before the network check.
        Object encodeReq = CommReq.generateReq(context, clientConfig, fingerReq);
        String url = "/sdk/login/finger-bind-crypt";

        // check that an active network is available
        boolean networkAvailable = false;
        // A null context leaves networkAvailable false, so the request is never sent.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                try {
                    // On API 23 and later, availability means the active network reports Wi-Fi,
                    // cellular, VPN or Ethernet transport; before that, NetworkInfo.isConnected
                    // decides.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Network network = manager.getActiveNetwork();
                        if (network != null) {
                            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                            if (capabilities != null) {
                                networkAvailable = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                            }
                        }
                    } else {
                        NetworkInfo info = manager.getActiveNetworkInfo();
                        if (info != null) {
                            networkAvailable = info.isConnected();
                        }
                    }
                } catch (Exception e) {
                    // A failure inside the check is printed and treated as no network.
                    e.printStackTrace();
                }
            }
        }

        // The request goes through ApiRequest with the full URL from AppUtils.buildUrl, not through
        // RequestSender.
        if (networkAvailable) {
            new ApiRequest().execute(context, AppUtils.buildUrl(url), encodeReq, callback);
        } else {
            // onNoNetwork is called only for a BaseActivity context; showNetworkError runs in
            // every no-network case.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onNoNetwork();
            }
            SessionHelper.ErrorHandler.showNetworkError(context);
        }
    }

    //解绑指纹
    public <T> void unbindFinger(Context context, FingerReq fingerReq, ApiCallback<T> callback) throws Exception {
        // Mirrors bindFinger step for step: a fresh ClientConfig on the callback, an encoded
        // FingerReq, then the same network gate. Only the unbind path differs.
        ClientConfig clientConfig = SessionHolder.INSTANCE.newConfig();
        callback.config = clientConfig;
        Object encodeReq = CommReq.generateReq(context, clientConfig, fingerReq);
        String url = "/sdk/login/finger-unbind-crypt";

        // check that an active network is available
        boolean networkAvailable = false;
        // A null context means no check and the no-network branch.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                try {
                    // Same transport test as in bindFinger: Wi-Fi, cellular, VPN or Ethernet on
                    // API 23+, and NetworkInfo.isConnected below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Network network = manager.getActiveNetwork();
                        if (network != null) {
                            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                            if (capabilities != null) {
                                networkAvailable = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                            }
                        }
                    } else {
                        NetworkInfo info = manager.getActiveNetworkInfo();
                        if (info != null) {
                            networkAvailable = info.isConnected();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // When a network is available, the encoded body goes through ApiRequest to the full URL
        // from AppUtils.buildUrl; otherwise the same no-network reporting as in bindFinger runs.
        if (networkAvailable) {
            new ApiRequest().execute(context, AppUtils.buildUrl(url), encodeReq, callback);
        } else {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onNoNetwork();
            }
            SessionHelper.ErrorHandler.showNetworkError(context);
        }
    }

}
