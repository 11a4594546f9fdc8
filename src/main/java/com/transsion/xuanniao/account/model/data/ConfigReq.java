/*
 * Config request naming the calling package and the default locale as a language tag such as
 * "en-US"; a null context leaves the package null.
 */
package com.transsion.xuanniao.account.model.data;

import android.content.Context;

import java.util.Locale;

public class ConfigReq {
    public String pkgName;
    public String language;

    public static ConfigReq generateReq(Context context) {
        ConfigReq req = new ConfigReq();
        req.pkgName = context == null ? null : context.getPackageName();
        req.language = Locale.getDefault().toLanguageTag();
        return req;
    }
}
