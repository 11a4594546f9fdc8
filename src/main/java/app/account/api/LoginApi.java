/*
 * Signs a user in with a verification code and signs them out, each by a plain request sent
 * through ApiRequest after the same active-network check. loginByCode stamps a client id onto the
 * caller's LoginByCodeReq before sending it unencoded, and logout sends a null body. Neither
 * method creates a ClientConfig or looks at the session's crypto flag.
 */
package app.account.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.LoginByCodeReq;

import java.util.HashMap;

import app.auth.core.ObjectCache;
import app.common.util.AppUtils;
import app.common.http.ApiCallback;
import app.common.http.ApiRequest;
import app.common.ui.tips.SessionHelper;

public class LoginApi {

    public <T> void loginByCode(Context context, LoginByCodeReq codeReq, ApiCallback<T> callback) throws Exception {
        // touches the shared instance so its class is initialised
        ObjectCache.SingletonHolder.instance.getClass();
        // This changes the caller's request object, so the client id is still set on it after the
        // call returns.
        codeReq.setClientId("YOUR_CLIENT_ID");
        String url = "/sdk/login/login-by-verificationcode";

        // check that an active network is available
        boolean networkAvailable = false;
        // Without a context the check is skipped and the no-network branch runs.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                try {
                    // On API 23+ the active network must report Wi-Fi, cellular, VPN or Ethernet
                    // transport; older releases use NetworkInfo.isConnected.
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
                    // An exception here is printed and the request is treated as having no
                    // network.
                    e.printStackTrace();
                }
            }
        }

        // The LoginByCodeReq itself, not an encoded wrapper, is the request body passed to
        // ApiRequest.
        if (networkAvailable) {
            new ApiRequest().execute(context, AppUtils.buildUrl(url), codeReq, callback);
        } else {
            // Only a BaseActivity context gets onNoNetwork; showNetworkError is called for every
            // context.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onNoNetwork();
            }
            SessionHelper.ErrorHandler.showNetworkError(context);
        }
    }

    /**
     * Unlike loginByCode, this method declares no checked exception and builds no request object.
     */
    public <T> void logout(Context context, ApiCallback<T> callback) {
        String url = "/sdk/login/logout";
        // The params stay null, so ApiRequest.execute receives a null body for logout.
        HashMap<String, Object> params = null;

        // check that an active network is available
        boolean networkAvailable = false;
        // A null context leaves networkAvailable false.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                try {
                    // Same transport rule as in loginByCode, with the NetworkInfo fallback below
                    // API 23.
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

        // With a network, the null params go to the full logout URL; without one, the no-network
        // handling matches loginByCode.
        if (networkAvailable) {
            new ApiRequest().execute(context, AppUtils.buildUrl(url), params, callback);
        } else {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onNoNetwork();
            }
            SessionHelper.ErrorHandler.showNetworkError(context);
        }
    }

}
