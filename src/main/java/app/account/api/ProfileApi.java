/*
 * Reads, updates and links the signed-in account's profile, and requests an avatar upload URL.
 * Three methods send through RequestSender with a fresh ClientConfig stored on the callback, and
 * they pick the "-crypt" path when the session's crypto flag is set. generateAvatarUrl instead
 * sends a plain map through ApiRequest after an active-network check. getProfile sends the raw
 * params when crypto is off, while updateProfile and bindPhoneEmail send the encoded body on both
 * paths.
 */
package app.account.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.BindReq;
import com.transsion.xuanniao.account.model.data.CommReq;

import java.util.HashMap;

import app.common.util.AppUtils;
import app.common.http.ApiCallback;
import app.common.http.ApiRequest;
import app.common.http.RequestSender;
import app.common.security.ClientConfig;
import app.common.session.AccountSession.SessionHolder;
import app.common.ui.tips.SessionHelper;

public class ProfileApi {

    public <T> void getProfile(Context context, ApiCallback<T> callback) throws Exception {
        String url = "/sdk/account/get-profile";
        RequestSender sender = new RequestSender(context);

        // The callback gets the same ClientConfig that encodes the request, and it is assigned
        // before sending.
        ClientConfig clientConfig = SessionHolder.INSTANCE.newConfig();
        callback.config = clientConfig;

        HashMap<String, Object> params = new HashMap<>();
        params.put("sign", "sign");
        Object encodeReq = CommReq.generateReq(context, clientConfig, params);

        // With crypto on, the encoded request goes to the path plus "-crypt"; with crypto off, the
        // plain map is sent instead.
        if (SessionHolder.INSTANCE.cryptoEnabled) {
            sender.send(url + "-crypt", encodeReq, callback);
        } else {
            sender.send(url, params, callback);
        }
    }

    /**
     * 生成头像url
     */
    public <T> void generateAvatarUrl(Context context, String extension, Long byteCount, ApiCallback<T> callback) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("extension", extension);
        // byteCount is boxed, so a null Long is stored in the map as it is.
        params.put("byteCount", byteCount);
        String url = "/sdk/account/generate-avatar-url";

        // check that an active network is available
        boolean networkAvailable = false;
        // A null context leaves networkAvailable false and nothing is sent.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                try {
                    // On API 23+ the active network must use Wi-Fi, cellular, VPN or Ethernet;
                    // older releases use NetworkInfo.isConnected. Exceptions below are printed and
                    // count as no network.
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

        if (networkAvailable) {
            new ApiRequest().execute(context, AppUtils.buildUrl(url), params, callback);
        } else {
            // Only a BaseActivity context receives onNoNetwork; showNetworkError runs in every
            // no-network case.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).onNoNetwork();
            }
            SessionHelper.ErrorHandler.showNetworkError(context);
        }
    }

    /**
     * params is typed as Object and goes straight to CommReq.generateReq with the fresh config;
     * any exception from generateReq reaches the caller.
     */
    public <T> void updateProfile(Context context, Object params, ApiCallback<T> callback) throws Exception {
        String url = "/sdk/account/update-profile";
        RequestSender sender = new RequestSender(context);

        ClientConfig clientConfig = SessionHolder.INSTANCE.newConfig();
        callback.config = clientConfig;

        Object encodeReq = CommReq.generateReq(context, clientConfig, params);
        // Both branches send the encoded body; the crypto flag chooses only the path.
        if (SessionHolder.INSTANCE.cryptoEnabled) {
            sender.send(url + "-crypt", encodeReq, callback);
        } else {
            sender.send(url, encodeReq, callback);
        }
    }

    public <T> void bindPhoneEmail(Context context, BindReq bindReq, ApiCallback<T> callback) throws Exception {
        String url = "/sdk/account/bind-phone-email";
        RequestSender sender = new RequestSender(context);

        ClientConfig clientConfig = SessionHolder.INSTANCE.newConfig();
        callback.config = clientConfig;

        // bindReq is encoded with the config just stored on the callback, then sent to the
        // "-crypt" or the plain path according to the crypto flag, encoded either way.
        Object encodeReq = CommReq.generateReq(context, clientConfig, bindReq);
        if (SessionHolder.INSTANCE.cryptoEnabled) {
            sender.send(url + "-crypt", encodeReq, callback);
        } else {
            sender.send(url, encodeReq, callback);
        }
    }

}
