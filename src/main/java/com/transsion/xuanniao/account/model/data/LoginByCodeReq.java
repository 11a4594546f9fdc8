/*
 * Login body: the phone, the SMS ticket and the typed code, with an optional client id.
 */
package com.transsion.xuanniao.account.model.data;

public class LoginByCodeReq {
    public String phone;
    public String ticket;
    public String verificationCode;
    public String clientId;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
