// Stand-in for the maker's app-side SDK: the pending auth requests, by id.
package com.transsion.palmsdk.auth;

import android.content.Context;

import com.transsion.palmsdk.data.PalmAuthRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PalmAuthManager {
    private static final PalmAuthManager INSTANCE = new PalmAuthManager();
    private final Map<String, PalmAuthRequest> requests = new ConcurrentHashMap<>();

    public static PalmAuthManager getInstance(Context context) {
        return INSTANCE;
    }

    public void addAuthRequest(PalmAuthRequest request) {
        requests.put(request.getAuthRequestId(), request);
    }

    public PalmAuthRequest getAuthRequest(String id) {
        return id == null ? null : requests.get(id);
    }
}
