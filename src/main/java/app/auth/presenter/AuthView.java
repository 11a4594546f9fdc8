package app.auth.presenter;

import app.auth.sdk.lib.common.view.BaseView;

/**
 * Adds nothing to BaseView; it only types AuthPresenter's view.
 */
public interface AuthView extends BaseView {

}
