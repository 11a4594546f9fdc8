/*
 * The screen passes its intent extras to a ResetPwdPresenter and leaves the work to it. The
 * confirm button calls submitPassword, and the presenter reads the typed password back through
 * getNewPassword.
 */
package com.transsion.xuanniao.account.pwd.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;

import app.pwd.presenter.ResetPwdPresenter;
import app.pwd.presenter.ResetPwdView;

/**
 * 设置密码: resets it when started with the verified phone, ticket and code, else sets a new one
 * for the logged-in account. Finishes with RESULT_OK once the server accepts it.
 */
public class SetPwdActivity extends BaseActivity implements ResetPwdView {
    public ResetPwdPresenter presenter;
    public EditText passwordInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_set_pwd);
        presenter = new ResetPwdPresenter();
        presenter.view = this;
        presenter.phone = getIntent().getStringExtra("phone");
        presenter.ticket = getIntent().getStringExtra("ticket");
        presenter.verificationCode = getIntent().getStringExtra("verificationCode");
        // A ticket in the intent means the phone check was done, so this run is a reset; without
        // one it sets a new password.
        presenter.isReset = presenter.ticket != null;
        passwordInput = findViewById(R.id.passwordInput);
        findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.submitPassword();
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
    public String getNewPassword() {
        // Returns the raw text, untrimmed, and empty when nothing was typed.
        return passwordInput.getText().toString();
    }
}
