/*
 * Submits a password chosen on the set-password screen. With isReset set it sends a reset request
 * carrying the stored email, phone, ticket and verification code; otherwise it sends only the new
 * password. Both paths encrypt the typed password with AppUtils.encrypt and the same fixed key
 * string, then wrap the payload with CommReq.generateReq using a fresh session config. That config
 * is shared with a ResetPwdCallback, and the session's cryptoEnabled flag picks a crypt or plain
 * endpoint.
 */
package app.pwd.presenter;

import app.account.api.PasswordApi;
import app.common.security.ClientConfig;
import app.common.session.AccountSession;
import app.common.http.RequestSender;
import app.common.util.AppUtils;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.model.data.BaseEncryptRes;
import com.transsion.xuanniao.account.model.data.CommReq;
import com.transsion.xuanniao.account.model.data.ResetPwdReq;
import com.transsion.xuanniao.account.pwd.view.SetPwdActivity;

import java.util.HashMap;

/**
 * 设置密码相关页面逻辑
 */
public class ResetPwdPresenter extends BasePresenter<ResetPwdView> {

    /**
     * Email, phone, ticket and code are copied into the reset request as they stand, so they
     * should be filled before submitPassword runs with isReset true.
     */
    public String email;
    public String phone;
    public String ticket;
    public String verificationCode;
    public boolean isReset;   // 是否重置
    public boolean isResetting;
    public PasswordApi passwordApi = new PasswordApi();

    //重置或设置新密码
    public void submitPassword() {
        if (isReset) {
            // Once loading is shown, the catch block hides it again if encryption, request
            // building or sending throws.
            try {
                getActivity().showLoading(getActivity().getString(R.string.xn_loading));
                ResetPwdReq req = new ResetPwdReq();
                req.email = email;
                req.phone = phone;
                req.ticket = ticket;
                req.verificationCode = verificationCode;
                req.password = AppUtils.encrypt(view.getNewPassword(),
                        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC591VlH9xM+TZYuWM4WZnxKYryc6xrGWco+jDFRfMNyLmET3bcEPnaCkZNcuVxjFvofiXfN4yNXFFY7iSysLzZ5GdnvAwYne8ONRxJuX2ixvMYduBhaPj2AAfEHZ6H3yo2kV6q8CX3CGzmLkz8pDPia9wmafjXSxObaPFgOEF0GwIDAQAB");
                SetPwdActivity activity = getActivity();
                ResetPwdCallback callback = new ResetPwdCallback(this, getActivity(), BaseEncryptRes.class);
                RequestSender sender = new RequestSender(activity);
                // The client id is set before generateReq wraps the request.
                req.clientId = "YOUR_CLIENT_ID";
                ClientConfig config = AccountSession.SessionHolder.INSTANCE.newConfig();
                // The callback gets the same config the body is built with.
                callback.config = config;
                Object body = CommReq.generateReq(activity, config, req);
                // The same body goes to either endpoint; only the path differs with the session's
                // cryptoEnabled flag.
                if (AccountSession.SessionHolder.INSTANCE.cryptoEnabled) {
                    sender.send("/sdk/password/reset-crypt", body, callback);
                } else {
                    sender.send("/sdk/password/reset", body, callback);
                }
            } catch (Exception e) {
                // Any exception, including one from encryption, is logged and reported to the user
                // as a network-unavailable toast.
                e.printStackTrace();
                getActivity().hideLoading();
                getActivity().showToast(getActivity().getString(R.string.xn_net_unavailable));
            }
        } else {
            try {
                getActivity().showLoading(getActivity().getString(R.string.xn_loading));
                String newPwd = AppUtils.encrypt(view.getNewPassword(),
                        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC591VlH9xM+TZYuWM4WZnxKYryc6xrGWco+jDFRfMNyLmET3bcEPnaCkZNcuVxjFvofiXfN4yNXFFY7iSysLzZ5GdnvAwYne8ONRxJuX2ixvMYduBhaPj2AAfEHZ6H3yo2kV6q8CX3CGzmLkz8pDPia9wmafjXSxObaPFgOEF0GwIDAQAB");
                SetPwdActivity activity = getActivity();
                ResetPwdCallback callback = new ResetPwdCallback(this, getActivity(), BaseEncryptRes.class);
                // The new-password body holds only the encrypted password; no email, phone, ticket
                // or code is sent on this path.
                HashMap<String, String> map = new HashMap<>();
                map.put("password", newPwd);
                ClientConfig config = AccountSession.SessionHolder.INSTANCE.newConfig();
                callback.config = config;
                Object body = CommReq.generateReq(activity, config, map);
                RequestSender sender = new RequestSender(activity);
                if (AccountSession.SessionHolder.INSTANCE.cryptoEnabled) {
                    sender.send("/sdk/password/new-crypt", body, callback);
                } else {
                    sender.send("/sdk/password/new", body, callback);
                }
            } catch (Exception e) {
                e.printStackTrace();
                getActivity().hideLoading();
                getActivity().showToast(getActivity().getString(R.string.xn_net_unavailable));
            }
        }
    }

    /**
     * Casts the view's context, so the view must be hosted by a SetPwdActivity or this throws
     * ClassCastException.
     */
    public final SetPwdActivity getActivity() {
        return (SetPwdActivity) view.getViewContext();
    }
}
