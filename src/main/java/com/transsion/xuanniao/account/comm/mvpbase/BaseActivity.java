/*
 * Base for the account screens: one reusable non-cancelable progress dialog, short toasts, string
 * and status-bar helpers, and a touch hook that hides the soft keyboard. Each ACTION_DOWN that
 * reaches the window is first offered to onTouch together with the focused view. When onTouch
 * returns false the keyboard is hidden, and the event is then dispatched as usual whatever the
 * answer.
 */
package com.transsion.xuanniao.account.comm.mvpbase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Loading dialog, toasts, and the soft keyboard dropped on a touch that onTouch refuses.
 */
public class BaseActivity extends Activity {
    /**
     * Created lazily on the first showLoading and reused afterwards, so later calls only change
     * its message.
     */
    public ProgressDialog loadingDialog;

    public void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            // Not cancelable, so back cannot dismiss it; hideLoading is the way to close it.
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Called when a request is not sent for want of a network. */
    public void onNoNetwork() {
        // Closes any loading dialog so the screen does not stay blocked.
        hideLoading();
    }

    public String getFormattedString(int resId, Object... args) {
        // The resource string is the format pattern; for example, a pattern "%1$s left" with the
        // argument "5" gives "5 left".
        return String.format(getString(resId), args);
    }

    public int getStatusBarHeight() {
        // Looks up the platform dimension by name; an id of 0 means it was not found, so 0 is
        // returned.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /** Whether the event falls outside the view (false for no view). */
    public boolean isTouchOutside(View view, MotionEvent event) {
        if (view == null) {
            return false;
        }
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        // Raw coordinates are screen based, like the global visible rect; for a view spanning x 0
        // to 1080, a touch at x 1100 counts as outside.
        return !rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /** False drops the soft keyboard: by default a touch outside the focused view. */
    public boolean onTouch(View view, MotionEvent event) {
        return !isTouchOutside(view, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View focus = getCurrentFocus();
        // Only ACTION_DOWN is checked, so moves and lifts never hide the keyboard; with no focused
        // view there is nothing to hide from.
        if (event.getAction() == MotionEvent.ACTION_DOWN && focus != null && !onTouch(focus, event)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
        // Always passes the event on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(event);
    }
}
