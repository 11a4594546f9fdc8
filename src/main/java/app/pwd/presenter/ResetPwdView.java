package app.pwd.presenter;

import app.common.mvp.BaseView;

/**
 * 设置密码页面
 */
public interface ResetPwdView extends BaseView {

    /** The plain password; the presenter encrypts it before sending. */
    String getNewPassword();
}
