/*
 * Builds JSON POST requests for the account server and sends them on one shared OkHttp client,
 * either queued with a callback or blocking.
 */
package app.common.http;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.common.session.AccountSession;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts a body as JSON with the bearer token: the callback's token, else the session's.
 */
public class ApiRequest {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client for every request, so connections are pooled; 40-second connect and read
     * timeouts.
     */
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(40, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .build();

    public void execute(Context context, String url, Object body, Callback callback) {
        // Only an ApiCallback can carry its own token; other callbacks fall back to the session's
        // token in build.
        String token = callback instanceof ApiCallback ? ((ApiCallback<?>) callback).token : null;
        CLIENT.newCall(build(url, body, token)).enqueue(callback);
    }

    /** Blocks; null when the server could not be reached. */
    public Response requestSync(Context context, String url, Object body) {
        try {
            return CLIENT.newCall(build(url, body, null)).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Request build(String url, Object body, String token) {
        if (token == null) {
            token = AccountSession.SessionHolder.INSTANCE.getAccessToken();
        }
        // A null body is sent as an empty JSON object.
        String json = body == null ? "{}" : new Gson().toJson(body);
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(json, JSON));
        // With no token at all, for example after clearLoginData, the request goes out without an
        // Authorization header.
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder.build();
    }
}
