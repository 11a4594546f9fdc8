/*
 * Checks the user's current password against the server. verifyPassword encrypts the typed
 * password, calls PasswordApi.verifyPassword and handles the answer in an anonymous ApiCallback.
 * That callback logs the outcome to AthenaImpl, hides the loading indicator and tells the
 * VerifyPwdView whether the password was right. Every callback branch first checks that the view
 * is still attached, so a closed screen gets no updates.
 */
package app.pwd.presenter;

import app.account.api.PasswordApi;
import app.common.http.ApiCallback;
import app.common.util.AppUtils;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.comm.mvpbase.BasePresenter;
import com.transsion.xuanniao.account.pwd.view.VerifyPwdActivity;

import tech.palm.lib.athena.AthenaImpl;

/**
 * 密码校验presenter
 */
public class VerifyPwdPresenter extends BasePresenter<VerifyPwdView> {

    public PasswordApi passwordApi = new PasswordApi();
    public String tempCode;
    public String tempTicket;

    //密码校验
    public void verifyPassword() {
        try {
            getActivity().showLoading(getActivity().getString(R.string.xn_loading));
            String encryptedPwd = AppUtils.encrypt(view.getPassword(),
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC591VlH9xM+TZYuWM4WZnxKYryc6xrGWco+jDFRfMNyLmET3bcEPnaCkZNcuVxjFvofiXfN4yNXFFY7iSysLzZ5GdnvAwYne8ONRxJuX2ixvMYduBhaPj2AAfEHZ6H3yo2kV6q8CX3CGzmLkz8pDPia9wmafjXSxObaPFgOEF0GwIDAQAB");
            passwordApi.verifyPassword(getActivity(), encryptedPwd, new ApiCallback<BaseData>(getActivity(), BaseData.class) {
                @Override
                public void onRetry() {
                    //重新校验
                    if (!isViewAttached()) {
                        return;
                    }
                    verifyPassword();
                }

                @Override
                public void onFailure(BaseData res, String tag) {
                    if (!isViewAttached()) {
                        return;
                    }
                    // Failures are recorded with result 0 and the response's string form; success
                    // below records 1 with an empty message.
                    AthenaImpl.getInstance(getActivity()).verifyPasswordResult(0, String.valueOf(res));
                    getActivity().hideLoading();
                    // Code 400003 is treated as a wrong password and passed to the view; every
                    // other failure code falls back to the base ApiCallback handling.
                    if (res.code == 400003) {
                        //密码错误
                        view.onWrongPassword();
                    } else {
                        super.onFailure(res, tag);
                    }
                }

                @Override
                public void onSuccess(int code, BaseData res, String tag) {
                    if (isViewAttached()) {
                        AthenaImpl.getInstance(getActivity()).verifyPasswordResult(1, "");

                        getActivity().hideLoading();
                        view.onSuccess();

                    }
                }
            });
        } catch (Exception e) {
            // Exceptions raised before the request is sent are logged and shown as a
            // network-unavailable toast.
            e.printStackTrace();
            getActivity().hideLoading();
            getActivity().showToast(getActivity().getString(R.string.xn_net_unavailable));
        }
    }

    /**
     * Casts the view's context, so the view must be hosted by a VerifyPwdActivity or this throws
     * ClassCastException.
     */
    public final VerifyPwdActivity getActivity() {
        return (VerifyPwdActivity) view.getViewContext();
    }
}
