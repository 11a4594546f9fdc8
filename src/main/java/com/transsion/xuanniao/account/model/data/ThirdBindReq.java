/*
 * Binding request naming a third-party account by type number and id.
 */
package com.transsion.xuanniao.account.model.data;

public class ThirdBindReq {
    public int thirdType;
    /** The third-party account's id, as its sign-in gives it. */
    public String thirdId;
}
