/*
 * Loads a policy document for a language by sending a plain params map through ApiRequest once an
 * active network is confirmed. The language tag is normalised before it goes into the map, and no
 * ClientConfig or encoding is involved.
 */
package app.account.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;

import java.util.HashMap;

import app.common.util.AppUtils;
import app.common.http.ApiCallback;
import app.common.http.ApiRequest;
import app.common.ui.tips.SessionHelper;

public class PolicyApi {

    public <T> void loadPolicy(Context context, String language, ApiCallback<T> callback) {
        HashMap<String, Object> params = new HashMap<>();
        // Every "+" becomes "-", so "en+US" is sent as "en-US"; the pattern escapes "+" because
        // replaceAll takes a regex. A null language throws here, before any network check.
        language = language.replaceAll("\\+", "-");
        params.put("language", language);
        String url = "/app/policy/get";

        // check that an active network is available
        boolean networkAvailable = false;
        // A null context skips the check and falls to the no-network branch.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                try {
                    // API 23+ needs the active network to report Wi-Fi, cellular, VPN or Ethernet
                    // transport; earlier releases rely on NetworkInfo.isConnected.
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
                    // Exceptions are printed and leave networkAvailable false.
                    e.printStackTrace();
                }
            }
        }

        if (networkAvailable) {
            new ApiRequest().execute(context, AppUtils.buildUrl(url), params, callback);
        } else {
            // onNoNetwork fires only for a BaseActivity; showNetworkError runs for any context.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onNoNetwork();
            }
            SessionHelper.ErrorHandler.showNetworkError(context);
        }
    }

}
