/*
 * Built only through generateReq, which returns the envelope typed as Object; its context argument
 * is not read.
 */
package com.transsion.xuanniao.account.model.data;

import android.content.Context;

import app.common.security.ClientConfig;

/**
 * The common request envelope: the request itself plus the config's verifyId.
 */
public class CommReq {
    public Object data;
    public String verifyId;

    public static Object generateReq(Context context, ClientConfig config, Object req) {
        CommReq commReq = new CommReq();
        commReq.data = req;
        // A null config leaves verifyId null; the request object goes in under data without
        // change.
        commReq.verifyId = config == null ? null : config.verifyId;
        return commReq;
    }
}
