/*
 * Captcha answer: a ticket to send back with the typed text, and the image in Base64.
 */
package com.transsion.xuanniao.account.model.data;

public class CaptchaRes {
    public String captchaTicket;
    public String captchaBase64;

    public String getCaptchaTicket() {
        return captchaTicket;
    }

    public String getCaptchaBase64() {
        return captchaBase64;
    }
}
