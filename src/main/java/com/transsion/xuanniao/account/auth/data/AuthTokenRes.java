/*
 * Plain holder of the tokens and open id of a token reply.
 */
package com.transsion.xuanniao.account.auth.data;

public class AuthTokenRes {
    public String accessToken;
    public String refreshToken;
    public String openId;
}
