/*
 * Screen contract: supplies the typed password and receives check results.
 */
package app.pwd.presenter;

import app.common.mvp.BaseView;

/**
 * 密码校验页面
 */
public interface VerifyPwdView extends BaseView {

    String getPassword();
    void onSuccess();
    void onWrongPassword();
}
