/*
 * Account profile fields carried inside a login answer.
 */
package com.transsion.xuanniao.account.model.data;

public class AccountRes {
    public String xuanniaoId;
    public String nickname;
    public String username;
    public String avatarUrl;
    public String email;
    public String phone;
}
