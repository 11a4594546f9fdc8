/*
 * Manages the account's linked third-party logins. It loads the list, binds or unbinds one entry,
 * and edits the local tripartites list in step so the view can refresh without reloading. Every
 * request goes through sendRequest, which checks connectivity first; when offline, it hides the
 * loading view and shows a network error instead of sending. Callbacks drop results once the view
 * detaches and re-invoke their own method on retry. Successful binds and unbinds set bindChanged
 * and report the outcome through bingTpResult, and the two has...Bound checks answer from the
 * cached list.
 */
package app.account.bind.third.presenter;

import app.account.api.ProfileApi;
import app.common.http.ApiCallback;
import app.common.http.ApiRequest;
import app.common.ui.tips.SessionHelper;
import app.common.util.AppUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.bind.third.view.TripartiteListActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.model.data.ThirdBindReq;
import com.transsion.xuanniao.account.model.data.TripartiteListRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import tech.palm.lib.athena.AthenaImpl;

public class ThirdPartyPresenter extends BasePresenter<ThirdPartyView> {
    public ProfileApi profileApi = new ProfileApi();
    /**
     * Cached bound entries. This stays null until a list load or a bind succeeds, and bind and
     * unbind edit it in place.
     */
    public ArrayList<TripartiteListRes.Tripartite> tripartites;
    public boolean loading;
    public String tag;

    /**
     * Set to true after any successful bind or unbind and never reset in this class.
     */
    public boolean bindChanged = false;

    /**
     * Fetches the list with a null request body. Failures get the default ApiCallback handling,
     * since onFailure is not overridden here.
     */
    public void loadTripartiteList() {
        getActivity().showLoading(getActivity().getString(R.string.xn_loading));
        TripartiteListActivity activity = getActivity();
        ApiCallback<TripartiteListRes> callback = new ApiCallback<TripartiteListRes>(getActivity(), TripartiteListRes.class) {
            @Override
            public void onSuccess(int httpCode, TripartiteListRes res, String tag) {
                if (!isViewAttached()) {
                    return;
                }
                getActivity().hideLoading();
                // Replaces the whole cache, which discards any entries added locally by earlier
                // binds.
                tripartites = res.tripartite;
                view.refreshList();
            }

            @Override
            public void onRetry() {
                if (!isViewAttached()) {
                    return;
                }
                loadTripartiteList();
            }
        };
        HashMap<String, Object> params = null;
        sendRequest(activity, "/app/account/third-list", params, callback);
    }

    public void bindThirdParty(final ThirdBindReq postData) {
        getActivity().showLoading(getActivity().getString(R.string.xn_loading));
        TripartiteListActivity activity = getActivity();
        // The thirdType, as a string, is given to the callback constructor along with the response
        // class.
        ApiCallback<BaseData> callback = new ApiCallback<BaseData>(getActivity(), String.valueOf(postData.thirdType), BaseData.class) {
            @Override
            public void onSuccess(int httpCode, BaseData data, String tag) {
                if (!isViewAttached()) {
                    return;
                }
                // The bingTpResult arguments here are 1 for bind, the mapped type code, 1 for
                // success and an empty error string. The failure path passes 0 and the response
                // code instead.
                AthenaImpl.getInstance(getActivity()).bingTpResult(1, AppUtils.thirdTypeCode(postData.thirdType), 1, "");

                getActivity().hideLoading();

                bindChanged = true;

                // Created on demand, so a bind made before any list load still records the new
                // entry.
                if (tripartites == null) {
                    tripartites = new ArrayList<>();
                }
                // Only a tag of "1" adds a type 1 entry; any other value adds a type 2 entry.
                // The entry is appended without checking whether one with the same type already
                // exists.
                if (String.valueOf(1).equals(tag)) {
                    TripartiteListRes.Tripartite tripartite = new TripartiteListRes.Tripartite();
                    tripartite.thirdType = 1;
                    tripartites.add(tripartite);
                } else {
                    TripartiteListRes.Tripartite tripartite = new TripartiteListRes.Tripartite();
                    tripartite.thirdType = 2;
                    tripartites.add(tripartite);
                }

                view.refreshList();
            }

            @Override
            public void onFailure(BaseData data, String tag) {
                if (!isViewAttached()) {
                    return;
                }
                AthenaImpl.getInstance(getActivity()).bingTpResult(1, AppUtils.thirdTypeCode(postData.thirdType), 0, String.valueOf(data.code));

                // Code 400010 shows an already-bound message naming the provider, but only for
                // types 1 and 2. For other types it just hides the loading view.
                if (data.code == 400010) {
                    getActivity().hideLoading();
                    if (postData.thirdType == 1) {
                        view.showAlreadyBound("Facebook");
                    } else if (postData.thirdType == 2) {
                        view.showAlreadyBound("Google");
                    }
                } else {
                    // Any other code gets the default ApiCallback handling.
                    super.onFailure(data, tag);
                }
            }

            @Override
            public void onRetry() {
                if (!isViewAttached()) {
                    return;
                }
                bindThirdParty(postData);
            }
        };
        sendRequest(activity, "/app/account/third-bind", postData, callback);
    }

    /**
     * Unbinds by type, sending thirdType as the only body parameter, then removes the matching
     * local entries.
     */
    public void unbindThirdParty(final int thirdType) {
        getActivity().showLoading(getActivity().getString(R.string.xn_loading));
        TripartiteListActivity activity = getActivity();
        ApiCallback<BaseData> callback = new ApiCallback<BaseData>(getActivity(), String.valueOf(thirdType), BaseData.class) {
            @Override
            public void onSuccess(int httpCode, BaseData data, String tag) {
                if (!isViewAttached()) {
                    return;
                }
                // Same report as a bind, except the first argument is 0 to mark an unbind.
                AthenaImpl.getInstance(getActivity()).bingTpResult(0, AppUtils.thirdTypeCode(thirdType), 1, "");

                getActivity().hideLoading();
                bindChanged = true;

                // A null cache means nothing was ever loaded, so there is nothing to remove; the
                // view is refreshed either way.
                if (tripartites != null) {
                    // Remove through the iterator so the list can be changed while walking it
                    Iterator<TripartiteListRes.Tripartite> iterator = tripartites.iterator();
                    while (iterator.hasNext()) {
                        TripartiteListRes.Tripartite tripartite = iterator.next();
                        // Every entry whose type matches the tag is removed, so repeated
                        // entries left by earlier binds are all cleared.
                        if (String.valueOf(tripartite.thirdType).equals(tag)) {
                            iterator.remove();
                        }
                    }
                }
                view.refreshList();
            }

            @Override
            public void onFailure(BaseData data, String tag) {
                if (!isViewAttached()) {
                    return;
                }
                // Default handling runs first, and then the failure is reported with the response
                // code.
                super.onFailure(data, tag);
                AthenaImpl.getInstance(getActivity()).bingTpResult(0, AppUtils.thirdTypeCode(thirdType), 0, String.valueOf(data.code));
            }

            @Override
            public void onRetry() {
                if (!isViewAttached()) {
                    return;
                }
                unbindThirdParty(thirdType);
            }
        };
        HashMap<String, Object> params = new HashMap<>();
        params.put("thirdType", thirdType);
        sendRequest(activity, "/app/account/third-unbind", params, callback);
    }

    /**
     * Linear scan for any entry of type 1. Returns false when the list is null or empty.
     */
    public boolean hasFacebookBound() {
        if (tripartites != null) {
            for (int i = 0; i < tripartites.size(); i++) {
                TripartiteListRes.Tripartite tripartite = tripartites.get(i);
                if (1 == tripartite.thirdType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as hasFacebookBound, but for type 2.
     */
    public boolean hasGoogleBound() {
        if (tripartites != null) {
            for (int i = 0; i < tripartites.size(); i++) {
                TripartiteListRes.Tripartite tripartite = tripartites.get(i);
                if (2 == tripartite.thirdType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Assumes the view's context is a TripartiteListActivity; any other context type makes the
     * cast throw ClassCastException.
     */
    public final TripartiteListActivity getActivity() {
        return (TripartiteListActivity) view.getViewContext();
    }

    /**
     * Sends the request when a network is available; otherwise hides the loading view and reports it.
     */
    private static void sendRequest(TripartiteListActivity activity, String path, Object body, ApiCallback callback) {
        // The body is null for the list, the request object for bind, or a map for unbind, and it
        // is passed to ApiRequest as given.
        if (isNetworkConnected(activity)) {
            new ApiRequest().execute(activity, AppUtils.buildUrl(path), body, callback);
        } else {
            // When offline, the loading view shown by the caller is hidden here, because the
            // callback will not run.
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).hideLoading();
            }
            SessionHelper.ErrorHandler.showNetworkError(activity);
        }
    }

    /**
     * Whether the device has a Wi-Fi, cellular, VPN or ethernet connection.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager;
        // A null context or a missing connectivity service counts as offline.
        if (context == null || (connectivityManager = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)) == null) {
            return false;
        }
        try {
            // From API 23 on, the active network's transports are checked; older releases fall
            // back to NetworkInfo.isConnected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                if (network == null) {
                    return false;
                }
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities == null) {
                    return false;
                }
                // A network that has none of these four transports counts as disconnected.
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            }
            return networkInfo.isConnected();
        } catch (Exception e) {
            // Any exception during the query is logged and treated as offline.
            e.printStackTrace();
            return false;
        }
    }
}
