/*
 * A subtype of BaseEncryptRes that adds no fields.
 */
package com.transsion.xuanniao.account.model.data;

public class EncryptRes extends BaseEncryptRes {
}
