package app.common.ui.tips;

import android.content.Context;
import android.widget.Toast;

import com.transsion.xuanniao.account.R;

public class SessionHelper {

    public static class ErrorHandler {
        /** Toasts "network unavailable"; a null context shows nothing. */
        public static void showNetworkError(Context context) {
            if (context != null) {
                Toast.makeText(context, R.string.xn_net_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
