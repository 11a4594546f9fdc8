/*
 * Login flags in the shared account preferences. The setters only stage values in the inherited
 * editor, so nothing is saved until apply() runs on the same instance. getInstance returns a new
 * instance on each call.
 */
package app.common.prefs;

import android.content.Context;

public class LoginStateStore extends PrefsEditor {

    public LoginStateStore(Context context) {
        super(context);
    }

    public static LoginStateStore getInstance(Context context) {
        return new LoginStateStore(context);
    }

    /** True means the user has to log in again: "is_logged_in" becomes false. */
    public void setNeedLogin(boolean needLogin) {
        if (editor == null) {
            edit();
        }
        editor.putBoolean("is_logged_in", !needLogin);
    }

    public void setLastRefreshTime(long time) {
        if (editor == null) {
            edit();
        }
        editor.putLong("last_refresh_time", time);
    }

    /** Whether the captcha limit of the password reset still holds. */
    public boolean isLimitReached() {
        // The stored value is an end time in epoch milliseconds; when it is unset it reads 0,
        // which is never in the future.
        return prefs.getLong("key_captcha_limit_reset_pwd", 0) > System.currentTimeMillis();
    }
}
