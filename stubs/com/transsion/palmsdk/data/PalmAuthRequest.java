// Stand-in for the maker's app-side SDK: one auth request and its answer (result, error or cancel).
package com.transsion.palmsdk.data;

import android.os.Bundle;

import com.transsion.palmsdk.PalmAuthParam;

import java.util.UUID;

public class PalmAuthRequest {
    private final String id = UUID.randomUUID().toString();
    private final PalmAuthParam authParam;
    public volatile Bundle result;
    public volatile int errorCode;
    public volatile String errorMessage;
    public volatile boolean cancelled;

    public PalmAuthRequest(PalmAuthParam authParam) {
        this.authParam = authParam;
    }

    public PalmAuthParam getAuthParam() {
        return authParam;
    }

    public String getAuthRequestId() {
        return id;
    }

    public void setResult(Bundle bundle) {
        result = bundle;
    }

    public void setException(int code, String message) {
        errorMessage = message;
        errorCode = code;
    }

    public void onCancel() {
        cancelled = true;
    }
}
