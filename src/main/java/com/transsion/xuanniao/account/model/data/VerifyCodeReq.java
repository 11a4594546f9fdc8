/*
 * Body for checking an SMS code: the phone, the ticket from the code request, the typed code,
 * scene and client ids, and a verifyId. Plain setters fill it, and verifyId is the one field that
 * also has a getter.
 */
package com.transsion.xuanniao.account.model.data;

public class VerifyCodeReq {
    public String phone;
    public String ticket;
    public String verificationCode;
    public String sceneCode;
    public String clientId;
    public String verifyId;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setVerifyId(String verifyId) {
        this.verifyId = verifyId;
    }

    public String getVerifyId() {
        return verifyId;
    }
}
