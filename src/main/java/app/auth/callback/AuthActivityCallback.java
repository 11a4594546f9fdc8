/*
 * Completes the token step of PalmAuthActivity. The server's token reply, joined with the current
 * account from the session, becomes the auth request's result and the activity finishes. A server
 * error finishes it with that error instead. Both outcomes are reported as sdk_auth_result
 * analytics events carrying the caller's app id, and onRetry asks the activity to request a token
 * again with the same code.
 */
package app.auth.callback;

import app.common.session.AccountSession;
import app.common.http.ApiCallback;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athenacust.AthenaCust;
import com.transsion.xuanniao.account.auth.data.AuthTokenRes;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.AccountRes;

import org.json.JSONObject;

/**
 * Callback invoked after token request completes in {@link PalmAuthActivity}.
 *
 * <p>On success, the returned {@link Bundle} contains access token data, open id
 * and other authentication fields.
 */
public class AuthActivityCallback extends ApiCallback<AuthTokenRes> {
    /**
     * Authorization code being exchanged; onRetry reuses it unchanged.
     */
    public final String code;
    /**
     * Owner of authRequest, which supplies the app id for events and receives the result.
     */
    public final PalmAuthActivity activity;

    /**
     * context is handed to the base callback; the activity is kept separately for delivering
     * results and for finishing.
     */
    public AuthActivityCallback(PalmAuthActivity activity, Context context, Class<AuthTokenRes> expectedClazz, String code) {
        super(context, expectedClazz);
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onRetry() {
        PalmAuthActivity.requestTokenByCode(activity, code);
    }

    @Override
    public void onFailure(BaseData data, String extra) {
        // Ends the activity with the server code and message, then records that same code as
        // errcode in the failure event.
        activity.finishWithError(data.code, data.message);

        Bundle bundle = new Bundle();
        bundle.putString("appid", activity.authRequest.getAuthParam().getAppid());
        bundle.putString("version", "1.0.0.5");
        bundle.putString("result", "failure");
        bundle.putInt("errcode", data.code);
        new AthenaCust("sdk_auth_result", 7710).trackCommon(bundle, null).submit();
    }

    @Override
    public void onSuccess(int status, AuthTokenRes data, String extra) {
        // Any exception outside the inner try, such as from tracking or setResult, turns into
        // finishWithError(40104, message) plus a failure event with errcode 40104.
        try {
            AccountRes accountRes = AccountSession.SessionHolder.INSTANCE.getAccount();
            Bundle bundle = new Bundle();
            // Errors while building the JSON strings are logged and swallowed; the bundle keeps
            // the keys put so far and the flow still reports success.
            try {
                if (accountRes != null) {
                    bundle.putString("user_info", new JSONObject()
                            .put("nickName", accountRes.nickname)
                            .put("userName", accountRes.username)
                            .put("avatarUrl", accountRes.avatarUrl)
                            .toString());
                    // Stored as the hash code of xuanniaoId in decimal form.
                    bundle.putString("linked_id", String.valueOf(accountRes.xuanniaoId.hashCode()));
                }
                bundle.putString("token_info", new JSONObject()
                        .put("access_token", data.accessToken)
                        .put("refresh_token", data.refreshToken)
                        .put("open_id", data.openId)
                        .toString());
            } catch (Exception e) {
                Log.d("com.palm.id.log", Log.getStackTraceString(e));
            }

            Bundle eventBundle = new Bundle();
            eventBundle.putString("appid", activity.authRequest.getAuthParam().getAppid());
            eventBundle.putString("version", "1.0.0.5");
            eventBundle.putString("result", "success");
            // The success event is submitted before the result is set, so it is sent even when
            // setResult or finish then throws.
            new AthenaCust("sdk_auth_result", 7710).trackCommon(eventBundle, null).submit();

            activity.authRequest.setResult(bundle);
            activity.finish();
        } catch (Exception e) {
            activity.finishWithError(40104, e.getMessage());

            Bundle bundle = new Bundle();
            bundle.putString("appid", activity.authRequest.getAuthParam().getAppid());
            bundle.putString("version", "1.0.0.5");
            bundle.putString("result", "failure");
            bundle.putInt("errcode", 40104);
            new AthenaCust("sdk_auth_result", 7710).trackCommon(bundle, null).submit();
        }
    }
}
