/*
 * Fetches cloud configuration: it builds a ConfigReq from the context, checks for a usable active
 * network, and then either sends the request through ApiRequest to the full URL or reports that
 * there is no network. The request carries no ClientConfig and is not encoded, and the network
 * check is the only gate before sending.
 */
package app.account.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.ConfigReq;

import app.common.util.AppUtils;
import app.common.http.ApiCallback;
import app.common.http.ApiRequest;
import app.common.ui.tips.SessionHelper;

public class CloudConfigApi {

    public <T> void loadCloudConfig(Context context, ApiCallback<T> callback) {
        ConfigReq req = ConfigReq.generateReq(context);
        String url = "/app/cloud/config";

        // check that an active network is available
        boolean networkAvailable = false;
        // A null context skips the check, which leaves networkAvailable false, so the no-network
        // branch runs.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                try {
                    // From API 23 the active network counts as available only if it uses Wi-Fi,
                    // cellular, VPN or Ethernet transport; older releases fall back to
                    // NetworkInfo.isConnected.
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
                    // Any exception during the check is logged and leaves networkAvailable false.
                    e.printStackTrace();
                }
            }
        }

        if (networkAvailable) {
            new ApiRequest().execute(context, AppUtils.buildUrl(url), req, callback);
        } else {
            // Only a BaseActivity context is told through onNoNetwork; the error display runs for
            // every context type.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onNoNetwork();
            }
            SessionHelper.ErrorHandler.showNetworkError(context);
        }
    }

}
