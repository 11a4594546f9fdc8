/*
 * Presenter base holding its view; it counts as attached until view is set to null.
 */
package com.transsion.xuanniao.account.comm.mvpbase;

import app.common.mvp.BaseView;

public class BasePresenter<V extends BaseView> {
    public V view;

    public boolean isViewAttached() {
        return view != null;
    }
}
