/*
 * View contract for AuthPresenter; adds nothing beyond BaseView.
 */
package app.auth.presenter;

import app.common.mvp.BaseView;

public interface AuthView extends BaseView {

}
