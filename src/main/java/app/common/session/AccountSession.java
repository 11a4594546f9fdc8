/*
 * One process-wide instance, reached through SessionHolder.INSTANCE, holds the account and its
 * tokens. The accessors are synchronized because OkHttp threads write refreshed tokens while the
 * main thread reads them.
 */
package app.common.session;

import com.transsion.xuanniao.account.model.data.AccountRes;

import app.common.security.ClientConfig;

/**
 * The logged-in account and its tokens, held for the whole process.
 */
public class AccountSession {
    /** True sends requests to the "-crypt" endpoints. */
    public boolean cryptoEnabled;
    private AccountRes account;
    private String accessToken;
    private String refreshToken;

    public synchronized AccountRes getAccount() {
        return account;
    }

    public synchronized void setAccount(AccountRes account) {
        this.account = account;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public synchronized String getRefreshToken() {
        return refreshToken;
    }

    public synchronized void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Each call gives a new, empty config, so no verify id carries over between requests.
     */
    public ClientConfig newConfig() {
        return new ClientConfig();
    }

    /**
     * The holder class loads on first use, so the instance is created once, lazily and without
     * explicit locking.
     */
    public static class SessionHolder {
        public static final AccountSession INSTANCE = new AccountSession();
    }
}
