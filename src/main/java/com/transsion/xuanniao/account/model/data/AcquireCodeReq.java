/*
 * Body of an SMS code request: the phone, the captcha answer with its ticket, and scene and client
 * ids.
 */
package com.transsion.xuanniao.account.model.data;

public class AcquireCodeReq {
    /**
     * Login sends this as "code-number", for example "234-8012345678".
     */
    public String phone;
    public String captchaCode;
    public String captchaTicket;
    public String sceneCode;
    public String clientId;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCaptchaCode(String captchaCode) {
        this.captchaCode = captchaCode;
    }

    public void setCaptchaTicket(String captchaTicket) {
        this.captchaTicket = captchaTicket;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
