/*
 * Handles the reply to a local token refresh started from PalmAuthActivity. On success the new
 * access and refresh tokens are stored in the account session and the auth flow starts again. On
 * error code 400006 the saved login is cleared and the user is sent to LoginActivity. Any other
 * failure, including a null reply, finishes the activity with 40104.
 */
package app.auth.callback;

import app.common.session.AccountSession;
import app.common.http.ApiCallback;
import app.common.prefs.LoginStateStore;
import app.common.util.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.transsion.xuanniao.account.auth.view.PalmAuthActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.login.view.LoginActivity;
import com.transsion.xuanniao.account.model.data.LoginRes;

public class RefreshTokenCallback extends ApiCallback<LoginRes.SdkToken> {
    /**
     * Context for the login-state store and for clearing login data; callbackContext goes to the
     * base class instead.
     */
    public final Context context;
    public final PalmAuthActivity activity;

    public RefreshTokenCallback(PalmAuthActivity activity, Context callbackContext, Class<LoginRes.SdkToken> expectedClazz, Context context) {
        super(callbackContext, expectedClazz);
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onFailure(BaseData data, String extra) {
        // The base handling runs first, before any of the choices below.
        super.onFailure(data, extra);
        if (data== null) {
            Log.d("com.palm.id.log", "refreshLocalToken onFailed");
        } else {
            Log.d("com.palm.id.log", "refreshLocalToken onFailed "+ data.code + " " + data.message);
            // 400006 marks the stored state as needing login, records now as the last refresh
            // time, clears login data and opens LoginActivity with request code 1000, passing the
            // caller's package and request id.
            if (data.code == 400006) {
                LoginStateStore loginStateStore = LoginStateStore.getInstance(context);
                loginStateStore.setNeedLogin(true);
                loginStateStore.setLastRefreshTime(System.currentTimeMillis());
                loginStateStore.apply();

                AppUtils.clearLoginData(context);

                Intent intent = new Intent(activity, LoginActivity.class);
                intent.putExtra("isFinish", true);
                intent.putExtra("source", activity.authRequest.getAuthParam().getPkgName());
                intent.putExtra("auth_request", activity.authRequest.getAuthRequestId());
                activity.startActivityForResult(intent, 1000);
                // Returning here leaves the activity open for the login result instead of failing
                // it.
                return;
            }
        }
        activity.finishWithError(40104, "palmid refreshToken error");
    }

    /**
     * Left empty, so a retry does nothing.
     */
    @Override
    public void onRetry() {
    }

    @Override
    public void onSuccess(int status, LoginRes.SdkToken data, String extra) {
        Log.d("com.palm.id.log", "refreshLocalToken code = "+ status);
        // Tokens are saved before startAuthFlow so the restarted flow runs with them.
        AccountSession.SessionHolder.INSTANCE.setAccessToken(data.accessToken);
        AccountSession.SessionHolder.INSTANCE.setRefreshToken(data.refreshToken);
        activity.startAuthFlow();
    }
}
