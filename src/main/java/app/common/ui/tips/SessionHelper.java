/*
 * Holds shared error feedback; ErrorHandler shows a short network-unavailable toast through the
 * main looper, so background callbacks can call it.
 */
package app.common.ui.tips;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.transsion.xuanniao.account.R;

public class SessionHelper {

    public static class ErrorHandler {
        /** Toasts "network unavailable" on the main thread, from any thread; a null context shows nothing. */
        public static void showNetworkError(final Context context) {
            if (context != null) {
                // Posting, rather than calling Toast directly, keeps the toast off threads that
                // have no looper.
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, R.string.xn_net_unavailable, Toast.LENGTH_SHORT).show());
            }
        }
    }
}
