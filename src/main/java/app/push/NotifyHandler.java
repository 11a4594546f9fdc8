/*
 * Passes a notification's bundle to AppUtils.handleNotify, with true as the last argument, when
 * the bundle is null or its "notify" flag is set.
 */
package app.push;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import app.common.util.AppUtils;

public class NotifyHandler {

    public static int flags = 0;

    public static void handleNotification(Context context, Uri notification, Bundle bundle){
        if(bundle == null || bundle.getBoolean("notify")) {
            AppUtils.handleNotify(context, bundle, true);
        }
    }

}
