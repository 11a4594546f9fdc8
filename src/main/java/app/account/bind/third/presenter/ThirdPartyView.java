/*
 * Callbacks from the third-party bind presenter to the screen that lists the Facebook and Google
 * bindings.
 */
package app.account.bind.third.presenter;

import app.common.mvp.BaseView;

public interface ThirdPartyView extends BaseView {
    /** Shows each row's bound state as the presenter now has it. */
    void refreshList();

    /** The third-party account is already bound to another account; name is "Facebook" or "Google". */
    void showAlreadyBound(String name);
}
