/*
 * Holds a context and sends each body through a fresh ApiRequest to baseUrl plus path, such as
 * "/sdk/login/refresh-token"; the callback gets the reply.
 */
package app.common.http;

import android.content.Context;

import app.common.util.AppUtils;

/**
 * Sends a body to a path of the account server.
 */
public class RequestSender {
    public final Context context;

    public RequestSender(Context context) {
        this.context = context;
    }

    public void send(String path, Object body, ApiCallback<?> callback) {
        new ApiRequest().execute(context, AppUtils.buildUrl(path), body, callback);
    }
}
