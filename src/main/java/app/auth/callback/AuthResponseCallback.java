/*
 * Handles the raw HTTP reply to an authorize request made for PalmAuthActivity2. The JSON body is
 * checked in order. A positive errorCode or code means failure. Otherwise the returned state must
 * equal the one sent in authParam. The auth code is then either exchanged for a token through the
 * activity or returned directly with account info. Code 40055 triggers one token refresh, guarded
 * by the activity's refreshAttempted flag, instead of failing. Transport failures, error replies
 * and direct successes are reported as sdk_auth_result analytics events.
 */
package app.auth.callback;

import app.common.session.AccountSession;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.xuanniao.account.auth.view.PalmAuthActivity2;
import com.transsion.xuanniao.account.model.data.AccountRes;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Handles the authorize response in {@link PalmAuthActivity2}.
 *
 * <p>On success, the result {@link Bundle} contains the auth code, open id
 * and account information, or a token request is started when one was asked for.
 */
public class AuthResponseCallback implements Callback {
    /**
     * Parameters of the request that was sent; they supply the expected state and whether a token
     * is wanted.
     */
    public final PalmAuthParam authParam;
    public final PalmAuthActivity2 activity;

    public AuthResponseCallback(PalmAuthActivity2 activity, PalmAuthParam palmAuthParam) {
        this.activity = activity;
        this.authParam = palmAuthParam;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        // Network failure: the activity ends with 40104 and the IOException message, and unlike
        // the error-reply event this one carries no errcode.
        Log.d("com.palm.id.log", Log.getStackTraceString(e));
        activity.finishWithError(40104, e.getMessage());

        Bundle bundle = new Bundle();
        bundle.putString("appid", activity.authRequest.getAuthParam().getAppid());
        bundle.putString("version", "1.0.0.5");
        bundle.putString("result", "failure");
        new AthenaCust("sdk_auth_result", 7710).trackCommon(bundle, null).submit();
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try {
            // A missing body or non-JSON text throws here and lands in the outer catch, which
            // finishes with 40104.
            String respData = response.body().string();
            JSONObject respJsonObject = new JSONObject(respData);
            // optInt returns 0 when errorCode is absent, so only a positive value counts as an
            // error.
            int errCode = respJsonObject.optInt("errorCode", 0);

            if (errCode > 0 || respJsonObject.optInt("code") > 0) {
                // errorCode takes precedence over code and is reported with error_description.
                if (errCode > 0) {
                    activity.finishWithError(errCode, respJsonObject.optString("error_description"));
                } else {
                    errCode = respJsonObject.optInt("code");
                    String errMessage = respJsonObject.optString("message");
                    // Example: the first reply with code 40055 sets refreshAttempted and refreshes
                    // the token; a later 40055 finishes with 40055 and the reply's message.
                    if (errCode == 40055 && !activity.refreshAttempted) {
                        PalmAuthActivity2.setRefreshAttempted(activity, true);
                        PalmAuthActivity2.refreshToken(activity);
                    } else {
                        activity.finishWithError(errCode, errMessage);
                    }
                }

                // The failure event is sent for every error reply, including the 40055 case that
                // goes on to refresh.
                Bundle bundle = new Bundle();
                bundle.putString("appid", activity.authRequest.getAuthParam().getAppid());
                bundle.putString("version", "1.0.0.5");
                bundle.putString("result", "failure");
                bundle.putInt("errcode", errCode);
                new AthenaCust("sdk_auth_result", 7710).trackCommon(bundle, null).submit();
            } else {
                // getString throws when state is missing, which ends in the outer catch with
                // 40104.
                String responseState = respJsonObject.getString("state");
                // A state different from the one sent rejects the reply with 40104 and "state data
                // error".
                if (!TextUtils.equals(responseState, authParam.getState())) {
                    activity.finishWithError(40104, "state data error");
                } else if (respJsonObject.has("code")) {
                    // When a token was asked for, the activity exchanges the code and no result is
                    // set here.
                    if (authParam.isReqToken()) {
                        PalmAuthActivity2.requestTokenByCode(activity, respJsonObject.getString("code"));
                    } else {
                        Bundle bundle = new Bundle();
                        try {
                            AccountRes accountRes = AccountSession.SessionHolder.INSTANCE.getAccount();
                            if (accountRes != null) {
                                bundle.putString("user_info", new JSONObject()
                                        .put("nickName", accountRes.nickname)
                                        .put("userName", accountRes.username)
                                        .put("avatarUrl", accountRes.avatarUrl)
                                        .toString());
                                bundle.putString("linked_id", String.valueOf(accountRes.xuanniaoId.hashCode()));
                            }
                            // optString makes open_id an empty string when the reply has none.
                            bundle.putString("token_info", new JSONObject()
                                    .put("auth_code", respJsonObject.getString("code"))
                                    .put("open_id", respJsonObject.optString("open_id"))
                                    .toString());

                        } catch (Exception e) {
                            Log.d("com.palm.id.log", Log.getStackTraceString(e));
                        }

                        Bundle eventBundle = new Bundle();
                        eventBundle.putString("appid", activity.authRequest.getAuthParam().getAppid());
                        eventBundle.putString("version", "1.0.0.5");
                        eventBundle.putString("result", "success");
                        new AthenaCust("sdk_auth_result", 7710).trackCommon(eventBundle, null).submit();

                        activity.authRequest.setResult(bundle);
                        activity.finish();
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception is logged and finishes the activity with 40104, without an
            // analytics event.
            Log.d("com.palm.id.log", Log.getStackTraceString(e));
            activity.finishWithError(40104, e.getMessage());
        }
    }

}
