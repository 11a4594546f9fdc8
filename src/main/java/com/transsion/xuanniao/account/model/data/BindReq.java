/*
 * Request body pairing a phone number with the verification code sent to it.
 */
package com.transsion.xuanniao.account.model.data;

public class BindReq {
    public String phone;
    public String verificationCode;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }
}
