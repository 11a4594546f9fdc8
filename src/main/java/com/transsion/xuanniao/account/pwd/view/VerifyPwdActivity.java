/*
 * The confirm button asks VerifyPwdPresenter to check the password, which it reads through
 * getPassword. onSuccess and onWrongPassword, from VerifyPwdView, are the two outcomes this screen
 * can show.
 */
package com.transsion.xuanniao.account.pwd.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.comm.widget.ErrorView;

import app.pwd.presenter.VerifyPwdPresenter;
import app.pwd.presenter.VerifyPwdView;

/**
 * 校验密码: finishes with RESULT_OK when the server accepts the account's password.
 */
public class VerifyPwdActivity extends BaseActivity implements VerifyPwdView {
    public VerifyPwdPresenter presenter;
    public EditText passwordInput;
    public ErrorView errorView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_verify_pwd);
        presenter = new VerifyPwdPresenter();
        presenter.view = this;
        passwordInput = findViewById(R.id.passwordInput);
        errorView = findViewById(R.id.errorView);
        findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.verifyPassword();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the presenter's reference to this screen once the screen is destroyed.
        presenter.view = null;
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public String getPassword() {
        return passwordInput.getText().toString();
    }

    @Override
    public void onSuccess() {
        // RESULT_OK tells the caller the check passed; leaving any other way keeps the default
        // canceled result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onWrongPassword() {
        errorView.setErrorText(getString(R.string.xn_pwd_wrong));
        // Nothing in this class hides the error line again, so it stays visible through later
        // attempts.
        errorView.setVisibility(View.VISIBLE);
    }
}
