/*
 * Reset body with email, phone, verification ticket and code, new password and client id.
 */
package com.transsion.xuanniao.account.model.data;

public class ResetPwdReq {
    public String email;
    public String phone;
    public String ticket;
    public String verificationCode;
    public String password;
    public String clientId;
}
