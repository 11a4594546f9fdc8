/*
 * Handles the answer to a token-by-code request made from PalmAuthActivity2. On success it packs
 * the signed-in account and the issued tokens into the auth request's result and finishes the
 * activity. On failure it finishes the activity with the server error. Each outcome is also sent
 * as an sdk_auth_result analytics event tagged with the caller's app id, and a retry sends the
 * same code again.
 */
package app.auth.callback;

import app.common.session.AccountSession;
import app.common.http.ApiCallback;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.transsion.athenacust.AthenaCust;
import com.transsion.xuanniao.account.auth.data.AuthTokenRes;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity2;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.AccountRes;

import org.json.JSONObject;

public class ActivityTokenCallback extends ApiCallback<AuthTokenRes> {

    public final String code;

    /**
     * Activity that owns authRequest; both the success and the failure callbacks end by finishing
     * it, with a result or with an error.
     */
    public final PalmAuthActivity2 activity;

    /**
     * context goes to the base callback. code is kept for retry.
     */
    public ActivityTokenCallback(PalmAuthActivity2 activity, Context context, Class<AuthTokenRes> expectedClazz, String code) {
        super(context, expectedClazz);
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onRetry() {
        PalmAuthActivity2.requestTokenByCode(activity, code);
    }

    @Override
    public void onFailure(BaseData data, String extra) {
        // The activity is finished with the server's code and message first, and the failure event
        // then reuses that same code as errcode.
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
        // Outer try: if reading the app id, tracking or delivering the result throws, the activity
        // is finished with 40104 and a failure event with errcode 40104 is sent instead.
        try {
            AccountRes accountRes = AccountSession.SessionHolder.INSTANCE.getAccount();
            Bundle bundle = new Bundle();
            // Inner try: a failure while building user_info or token_info is only logged, so the
            // result is still delivered with whatever keys were already put.
            try {
                // Without a signed-in account in the session, only token_info is returned.
                if (accountRes != null) {
                    bundle.putString("user_info", new JSONObject()
                            .put("nickName", accountRes.nickname)
                            .put("userName", accountRes.username)
                            .put("avatarUrl", accountRes.avatarUrl)
                            .toString());
                    // linked_id is the hash code of xuanniaoId written as a decimal string, not
                    // the id itself; a hash of -12 gives "-12".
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
            new AthenaCust("sdk_auth_result", 7710).trackCommon(eventBundle, null).submit();

            // setResult runs before finish(), so the bundle is attached to the request before the
            // activity goes away.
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
