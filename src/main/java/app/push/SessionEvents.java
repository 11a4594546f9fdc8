/*
 * Constant URIs for login-state events; LOGOUT names the logout one.
 */
package app.push;

import android.net.Uri;

/**
 * Login-state events the SDK announces.
 */
public class SessionEvents {
    public static final Uri LOGOUT = Uri.parse("content://com.transsion.xuanniao.account/session/logout");
}
