/*
 * Answer to a code request; its ticket is later sent together with the typed SMS code.
 */
package com.transsion.xuanniao.account.model.data;

public class AcquireCodeRes {
    public String ticket;

    public String getTicket() {
        return ticket;
    }
}
