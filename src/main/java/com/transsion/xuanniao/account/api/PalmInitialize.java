/*
 * Registers, in a static initializer, the account provider through which the SDK manager reads
 * this app's login flag, tokens, account details and cloud config. Registration happens when the
 * class is initialized, so it depends on something referencing PalmInitialize first. Every
 * callback reads either the "AccountPrefs" shared preferences or the AccountSession singleton.
 */
package com.transsion.xuanniao.account.api;

import app.common.session.AccountSession;
import app.common.util.AppUtils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.xuanniao.account.model.data.AccountRes;

import java.io.Serializable;

import org.json.JSONObject;

import tech.palm.lib.athena.AthenaImpl;
import tech.palm.lib.net.BaseModeApp;

public class PalmInitialize implements Serializable {
    static {
        XNManager.getInstance().setAccountProvider(new XNManager.AccountProvider() {
            @Override
            public boolean isLogged(Context context) {
                // The stored flag alone decides the return value; the steps below add only side
                // effects.
                boolean result = context.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE)
                        .getBoolean("is_logged_in", false);
                if (result) {
                    // Any failure while adding the account id to the analytics header is swallowed
                    // so it cannot change the login answer.
                    try {
                        //sdk存头信息，给一个xuanniaoId
                        AccountRes accountRes = AccountSession.SessionHolder.INSTANCE.getAccount();
                        if (accountRes != null) {
                            AthenaImpl.getInstance(context).addHeadAccountId(accountRes.xuanniaoId);
                        }
                    } catch (Exception e) {
                        //ignore
                    }
                }
                try {
                    //true为测试环境
                    boolean isTest = AppUtils.getBooleanProperty(context, "debug.palmsdk.test_mode", false);
                    // Test mode only switches both server-mode globals to 2 and never resets them,
                    // so once set they stay for the process.
                    if (isTest) {
                        BaseModeApp.MODE = 2;
                        PalmConstants.SERVER_MODE = 2;
                    }
                } catch (Exception e) {
                    Log.d("com.palm.id.log", Log.getStackTraceString(e));
                }
                return result;
            }

            @Override
            public String getToken(Context context) {
                try {
                    // Returns both tokens as one JSON string, e.g.
                    // {"access_token":"a","refresh_token":"r"}; null only when building the JSON
                    // throws.
                    return new JSONObject().put("access_token", AccountSession.SessionHolder.INSTANCE.getAccessToken())
                            .put("refresh_token", AccountSession.SessionHolder.INSTANCE.getRefreshToken())
                            .toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public String getAccountInfo(Context context) {
                AccountRes accountRes = AccountSession.SessionHolder.INSTANCE.getAccount();
                if (accountRes != null) {
                    // Serializes the whole AccountRes with Gson, so every serialized field of that
                    // class appears in the returned JSON.
                    return new Gson().toJson(accountRes);
                }
                return null;
            }

            @Override
            public String getCloudConfig(Context context) {
                // Returns an empty string, not null, when no cloud config has been stored.
                return context.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE)
                        .getString("key_cloud_config", "");
            }
        });
    }
}
