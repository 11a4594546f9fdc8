/*
 * Base of the screen interfaces; presenters get the screen's context through getViewContext.
 */
package app.common.mvp;

import android.content.Context;

public interface BaseView {
    Context getViewContext();
}
