/*
 * An empty response type for a code check, with no fields.
 */
package com.transsion.xuanniao.account.model.data;

public class VerifyCodeRes {
}
