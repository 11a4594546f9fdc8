/*
 * Login answer: the access and refresh token pair plus the account profile.
 */
package com.transsion.xuanniao.account.model.data;

public class LoginRes {
    public SdkToken sdkToken;
    public AccountRes account;

    public static class SdkToken {
        public String accessToken;
        public String refreshToken;
    }
}
