/*
 * Consent step of an app's authorization request. onCreate looks up the pending PalmAuthRequest
 * from the "auth_request" extra and lists its scopes. Allow sends the authorize again with
 * consent. The static helpers take the activity, so other classes can exchange a code, retry after
 * a token refresh, or end the request. The presenter's view is cleared in onDestroy.
 */
package com.transsion.xuanniao.account.auth.view;

import app.auth.callback.ActivityTokenCallback;
import app.auth.callback.AuthResponseCallback;
import app.auth.presenter.AuthPresenter;
import app.auth.presenter.AuthView;
import app.common.session.AccountSession;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.api.PalmIntentService;
import com.transsion.xuanniao.account.auth.data.AuthTokenRes;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The consent screen: shows the scopes of the authorize reply ("scopes" extra). Allow sends the
 * authorize again with consent=true; deny or back cancels the request.
 */
public class PalmAuthActivity2 extends BaseActivity implements AuthView, View.OnClickListener {

    /**
     * Written only through setRefreshAttempted; nothing in this class reads it.
     */
    public boolean refreshAttempted = false;
    public PalmAuthRequest authRequest;
    public AuthPresenter authPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authRequest = PalmAuthManager.getInstance(this).getAuthRequest(getIntent().getStringExtra("auth_request"));
        if (authRequest == null) {
            // Without a pending request there is nothing to answer, so the screen closes before
            // any layout is set.
            finish();
            return;
        }
        authPresenter = new AuthPresenter();
        authPresenter.view = this;
        setContentView(R.layout.xn_activity_palm_auth2);
        StringBuilder text = new StringBuilder();
        try {
            // The extra holds a JSON object whose "scopes" array lists one string per scope, shown
            // one per line.
            JSONArray scopes = new JSONObject(getIntent().getStringExtra("scopes")).getJSONArray("scopes");
            for (int i = 0; i < scopes.length(); i++) {
                text.append(scopes.getString(i)).append('\n');
            }
        } catch (Exception e) {
            // A missing or malformed extra keeps any lines appended before the failure, possibly
            // none, and the screen still opens.
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.scopes)).setText(text);
        findViewById(R.id.allowBtn).setOnClickListener(this);
        findViewById(R.id.denyBtn).setOnClickListener(this);
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.allowBtn) {
            showLoading(getString(R.string.xn_loading_login));
            authorize();
        } else {
            // Deny takes the back path, so it cancels the request exactly as the back key does.
            onBackPressed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hiding the loading view on stop keeps it from staying up once the screen is hidden.
        hideLoading();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // By now super has started finishing; only then is the request told it was cancelled.
        if (authRequest != null) {
            authRequest.onCancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (authPresenter != null) {
            authPresenter.view = null;
        }
    }

    /** The authorize request of PalmAuthActivity, with consent given. */
    public final void authorize() {
        PalmAuthParam param = authRequest.getAuthParam();
        Map<String, String> headers = new HashMap<>();
        // The token is read on each call, so a resend carries whatever the session holds at that
        // moment.
        headers.put("Authorization", "Bearer " + AccountSession.SessionHolder.INSTANCE.getAccessToken());
        headers.put("Language", getString(R.string.xn_language));
        headers.put("Client-ID", param.getAppid());
        headers.put("AppSign", param.getAppSign());
        headers.put("AppPackage", param.getPkgName());
        Map<String, String> params = param.toMap();
        params.put("grant_type", "authorization_code");
        params.put("response_type", "code");
        // Marks that the user approved the scopes on this screen.
        params.put("consent", "true");
        authPresenter.httpGet(headers, params, new AuthResponseCallback(this, param));
    }

    public final void finishWithError(int code, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("error_code", code);
        bundle.putString("error_message", message);
        // The error reaches the requesting side through authRequest before the screen closes; this
        // path never calls onCancel.
        authRequest.setResult(bundle);
        finish();
    }

    public static void requestTokenByCode(PalmAuthActivity2 activity, String code) {
        Map<String, String> params = activity.authRequest.getAuthParam().toMap();
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        try {
            // Any exception from building or sending the token request ends the request with code
            // 40104 and the exception's message.
            activity.authPresenter.requestAccessToken(params, new ActivityTokenCallback(activity, activity, AuthTokenRes.class, code));
        } catch (Exception e) {
            activity.finishWithError(40104, e.getMessage());
        }
    }

    public static void setRefreshAttempted(PalmAuthActivity2 activity, boolean attempted) {
        activity.refreshAttempted = attempted;
    }

    /** Runs on the authorize callback's thread: a blocking refresh, then the authorize again. */
    public static void refreshToken(PalmAuthActivity2 activity) {
        // On success the whole authorize is resent with consent; on failure the request ends with
        // 40104.
        if (PalmIntentService.refreshSdkToken(activity)) {
            activity.authorize();
        } else {
            activity.finishWithError(40104, "palmid refreshToken error");
        }
    }
}
