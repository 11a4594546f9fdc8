/*
 * Handles the reply to the password submit on the main thread. Each hook first checks that the
 * presenter still has a screen, so a reply that arrives after the screen is gone does nothing.
 */
package app.pwd.presenter;

import android.app.Activity;
import android.content.Context;

import com.transsion.xuanniao.account.comm.mvpbase.BaseData;
import com.transsion.xuanniao.account.model.data.BaseEncryptRes;
import com.transsion.xuanniao.account.pwd.view.SetPwdActivity;

import app.common.http.ApiCallback;

/**
 * The answer to a password reset or a new password: success closes the screen with RESULT_OK.
 */
public class ResetPwdCallback extends ApiCallback<BaseEncryptRes> {
    public final ResetPwdPresenter presenter;

    public ResetPwdCallback(ResetPwdPresenter presenter, Context context, Class<BaseEncryptRes> clazz) {
        super(context, clazz);
        this.presenter = presenter;
    }

    @Override
    public void onRetry() {
        if (presenter.isViewAttached()) {
            // Once the token was refreshed, the presenter submits the password again.
            presenter.submitPassword();
        }
    }

    @Override
    public void onFailure(BaseData data, String tag) {
        if (presenter.isViewAttached()) {
            presenter.getActivity().hideLoading();
            // super hides the loading view again only when the context is a BaseActivity, and
            // toasts the server message.
            super.onFailure(data, tag);
        }
    }

    @Override
    public void onSuccess(int httpCode, BaseEncryptRes data, String tag) {
        if (presenter.isViewAttached()) {
            SetPwdActivity activity = presenter.getActivity();
            activity.hideLoading();
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
