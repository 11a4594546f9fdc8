// Stand-in for the maker's app-side SDK: where the account SDK registers its account provider.
package com.transsion.palmsdk.account;

import android.content.Context;

public class XNManager {
    private static final XNManager INSTANCE = new XNManager();
    private AccountProvider accountProvider;

    public static XNManager getInstance() {
        return INSTANCE;
    }

    public void setAccountProvider(AccountProvider provider) {
        accountProvider = provider;
    }

    /** Loads the account SDK's initializer, whose static block registers the provider, if none is set. */
    public AccountProvider getAccountProvider() {
        if (accountProvider == null) {
            try {
                Class.forName("com.transsion.xuanniao.account.api.PalmInitialize");
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return accountProvider;
    }

    public interface AccountProvider {
        boolean isLogged(Context context);

        String getToken(Context context);

        String getAccountInfo(Context context);

        String getCloudConfig(Context context);
    }
}
