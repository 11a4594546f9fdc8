/*
 * Base OkHttp callback for the account API. OkHttp calls onResponse or onFailure on its own
 * thread, and the body is read and parsed there. Any token refresh also runs there, blocking.
 * Every outcome is posted to the main thread as onSuccess, onFailure(BaseData, String) or onRetry,
 * which subclasses override. Network errors, unreadable bodies and failed refreshes become a
 * BaseData through fail.
 */
package app.common.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.LoginRes;

import java.io.IOException;
import java.util.Collections;

import app.common.security.ClientConfig;
import app.common.session.AccountSession;
import app.common.util.AppUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Parses an answer as BaseData, then as the expected class, and calls back on the main thread.
 * An expired access token (40055) is refreshed once, then onRetry() runs.
 */
public class ApiCallback<T> implements Callback {
    public ClientConfig config;
    /**
     * Bearer token that ApiRequest.execute sends; when null, the session's access token is used
     * instead.
     */
    public String token;
    public final Context context;
    public final String tag;
    public final Class<T> clazz;
    /**
     * Set on the first 40055 reply, so a later 40055 on this same instance goes to onFailure
     * instead of another refresh; a resend with a new callback starts over.
     */
    private boolean refreshed;

    public ApiCallback(Context context, Class<T> clazz) {
        this(context, null, clazz);
    }

    public ApiCallback(Context context, String tag, Class<T> clazz) {
        this.context = context;
        this.tag = tag;
        this.clazz = clazz;
    }

    public void onSuccess(int httpCode, T data, String tag) {
    }

    /** Hides the screen's loading view and shows the server's message. */
    public void onFailure(BaseData data, String tag) {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).hideLoading();
        }
        if (context != null && data != null && !TextUtils.isEmpty(data.message)) {
            Toast.makeText(context, data.message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Main-thread hook run after a 40055 reply once the token refresh worked; the default does
     * nothing, so the request is dropped unless a subclass resends it.
     */
    public void onRetry() {
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Connection failures become code -1 with the exception's message; a null message shows no
        // toast.
        fail(-1, e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        final int httpCode = response.code();
        final BaseData base;
        final T data;
        try {
            String body = response.body().string();
            base = new Gson().fromJson(body, BaseData.class);
            // The body is parsed twice from the same string; only code 0 gets the typed parse, so
            // error replies never have to fit clazz.
            data = base != null && base.code == 0 ? new Gson().fromJson(body, clazz) : null;
        } catch (Exception e) {
            fail(-1, e.getMessage());
            return;
        } finally {
            // Closing in finally frees the connection even when reading or parsing throws.
            response.close();
        }
        if (base == null) {
            fail(-1, "empty response");
        } else if (base.code == 40055 && !refreshed) {
            refreshed = true;
            // refreshToken blocks this OkHttp thread until the refresh call returns.
            if (refreshToken()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        onRetry();
                    }
                });
            } else {
                fail(base.code, base.message);
            }
        } else if (base.code == 0 && response.isSuccessful()) {
            // Reached only for code 0 with a 2xx status; code 0 on e.g. HTTP 500 falls to the last
            // branch and onFailure.
            post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(httpCode, data, tag);
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    onFailure(base, tag);
                }
            });
        }
    }

    /** Blocking refresh through /sdk/login/refresh-token; 400006 clears the login. */
    private boolean refreshToken() {
        AccountSession session = AccountSession.SessionHolder.INSTANCE;
        // Passes no token of its own, so the call carries the session's current access token along
        // with the stored refresh token.
        Response response = new ApiRequest().requestSync(context, AppUtils.buildUrl("/sdk/login/refresh-token"),
                Collections.singletonMap("refreshToken", session.getRefreshToken()));
        if (response == null) {
            return false;
        }
        try {
            String body = response.body().string();
            BaseData base = new Gson().fromJson(body, BaseData.class);
            if (response.isSuccessful() && base != null && base.code == 0) {
                LoginRes.SdkToken sdkToken = new Gson().fromJson(body, LoginRes.SdkToken.class);
                session.setAccessToken(sdkToken.accessToken);
                session.setRefreshToken(sdkToken.refreshToken);
                return true;
            }
            // Only 400006 clears the stored login; any other failure keeps the tokens and returns
            // false.
            if (base != null && base.code == 400006 && context != null) {
                AppUtils.clearLoginData(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            response.close();
        }
        return false;
    }

    private void fail(int code, String message) {
        final BaseData data = new BaseData();
        data.code = code;
        data.message = message;
        post(new Runnable() {
            @Override
            public void run() {
                onFailure(data, tag);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
