/*
 * Screen listing the Facebook and Google bindings. It wires one click listener per row and hands
 * bind and unbind to ThirdPartyPresenter. It redraws both labels whenever the presenter calls
 * refreshList. The presenter's view is set before loading and cleared in onDestroy, so late
 * replies find no screen.
 */
package com.transsion.xuanniao.account.bind.third.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.transsion.xuanniao.account.R;
import com.transsion.xuanniao.account.comm.mvpbase.BaseActivity;
import com.transsion.xuanniao.account.model.data.ThirdBindReq;

import app.account.bind.third.presenter.ThirdPartyPresenter;
import app.account.bind.third.presenter.ThirdPartyView;

/**
 * Third-party accounts: a Facebook (type 1) and a Google (type 2) row; tapping a row binds or unbinds its type.
 * The result is RESULT_OK when a bind or unbind succeeded.
 */
public class TripartiteListActivity extends BaseActivity implements ThirdPartyView {
    /**
     * Stands in for the third-party sign-in, which is not part of this SDK: the third-party account id it would
     * give comes as this extra.
     */
    public static final String KEY_THIRD_ID = "thirdId";

    public ThirdPartyPresenter presenter;
    public TextView facebookState;
    public TextView googleState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_tripartite_list);
        facebookState = findViewById(R.id.facebookState);
        // Labels are found before the presenter loads, so a refreshList during the load finds them
        // set.
        googleState = findViewById(R.id.googleState);
        findViewById(R.id.facebook).setOnClickListener(new RowClickListener(1));
        findViewById(R.id.google).setOnClickListener(new RowClickListener(2));
        presenter = new ThirdPartyPresenter();
        presenter.view = this;
        presenter.loadTripartiteList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.view = null;
    }

    @Override
    public void finish() {
        // Checking in finish covers the back key and every other close, so the caller always
        // learns of a bind change.
        if (presenter.bindChanged) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public void refreshList() {
        // Each label reads the presenter's current state, so one call redraws both rows.
        facebookState.setText(presenter.hasFacebookBound() ? R.string.xn_third_bound : R.string.xn_third_unbound);
        googleState.setText(presenter.hasGoogleBound() ? R.string.xn_third_bound : R.string.xn_third_unbound);
    }

    @Override
    public void showAlreadyBound(String name) {
        showToast(getFormattedString(R.string.xn_third_already_bound, name));
    }

    private class RowClickListener implements View.OnClickListener {
        private final int thirdType;

        RowClickListener(int thirdType) {
            this.thirdType = thirdType;
        }

        @Override
        public void onClick(View v) {
            // State is read at tap time: a tap on a bound row unbinds it, and a tap on an unbound
            // row binds it.
            boolean bound = thirdType == 1 ? presenter.hasFacebookBound() : presenter.hasGoogleBound();
            if (bound) {
                presenter.unbindThirdParty(thirdType);
            } else {
                ThirdBindReq req = new ThirdBindReq();
                req.thirdType = thirdType;
                // thirdId is null when the extra is missing.
                req.thirdId = getIntent().getStringExtra(KEY_THIRD_ID);
                presenter.bindThirdParty(req);
            }
        }
    }
}
