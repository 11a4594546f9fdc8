/*
 * Delivers the outcome of a token request made by PalmIntentService, where no activity is
 * involved. Results and errors go straight to the PalmAuthRequest through setResult and
 * setException. On success the token reply is merged with the current session account into one
 * bundle. On failure the server code is passed on. Each outcome is tracked as an sdk_auth_result
 * analytics event keyed by the caller's app id.
 */
package app.auth.core;

import app.common.session.AccountSession;
import app.common.http.ApiCallback;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.api.PalmIntentService;
import com.transsion.xuanniao.account.auth.data.AuthTokenRes;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.AccountRes;

import org.json.JSONObject;

public class TokenAuthCallback extends ApiCallback<AuthTokenRes> {

    public final Context context;
    /**
     * Request that receives the result or exception and supplies the app id for events.
     */
    public final PalmAuthRequest request;
    public final String key;
    public final String code;
    public final PalmIntentService service;

    /**
     * callbackContext goes to the base callback. context, key and code are kept so retry can send
     * the same request again.
     */
    public TokenAuthCallback(PalmIntentService service, Context callbackContext, Class<AuthTokenRes> expectedClazz, Context context, PalmAuthRequest request, String key, String code) {
        super(callbackContext, expectedClazz);
        this.service = service;
        this.context = context;
        this.request = request;
        this.key = key;
        this.code = code;
    }

    @Override
    public void onRetry() {
        // Sends the whole token request again with the same key and code.
        PalmIntentService.requestAuthToken(service, context, key, code);
    }

    @Override
    public void onFailure(BaseData data, String extra) {
        // The server code and message become the request's exception, and the same code is tracked
        // as errcode.
        request.setException(data.code, data.message);

        Bundle bundle = new Bundle();
        bundle.putString("appid", request.getAuthParam().getAppid());
        bundle.putString("version", "1.0.0.5");
        bundle.putString("result", "failure");
        bundle.putInt("errcode", data.code);
        new AthenaCust("sdk_auth_result", 7710).trackCommon(bundle, null).submit();
    }

    @Override
    public void onSuccess(int status, AuthTokenRes data, String extra) {
        // If anything outside the inner try throws, such as tracking or setResult, the request
        // gets exception 40104 with that message and a failure event is sent.
        try {
            AccountRes accountRes = AccountSession.SessionHolder.INSTANCE.getAccount();
            Bundle bundle = new Bundle();
            // A JSON error is only logged, so the request still gets a success result holding the
            // keys put before the error.
            try {
                // With no account in the session, the bundle holds token_info only.
                if (accountRes != null) {
                    bundle.putString("user_info", new JSONObject()
                            .put("nickName", accountRes.nickname)
                            .put("userName", accountRes.username)
                            .put("avatarUrl", accountRes.avatarUrl)
                            .toString());
                    // xuanniaoId is passed through hashCode and stored as a decimal string.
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
            eventBundle.putString("appid", request.getAuthParam().getAppid());
            eventBundle.putString("version", "1.0.0.5");
            eventBundle.putString("result", "success");
            new AthenaCust("sdk_auth_result", 7710).trackCommon(eventBundle, null).submit();

            // Unlike the activity callbacks, nothing is finished here; delivering to the request
            // is the last step.
            request.setResult(bundle);
        } catch (Exception e) {
            request.setException(40104, e.getMessage());

            Bundle bundle = new Bundle();
            bundle.putString("appid", request.getAuthParam().getAppid());
            bundle.putString("version", "1.0.0.5");
            bundle.putString("result", "failure");
            bundle.putInt("errcode", 40104);
            new AthenaCust("sdk_auth_result", 7710).trackCommon(bundle, null).submit();
        }
    }
}
