/*
 * Request body carrying a single fingerId string.
 */
package com.transsion.xuanniao.account.model.data;

public class FingerReq {
    public String fingerId;
}
