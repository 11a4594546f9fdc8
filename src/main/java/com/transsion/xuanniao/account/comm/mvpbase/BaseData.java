/*
 * Fields shared by server answers: a result code, its message, and an optional extension whose
 * endTime says when a limit ends.
 */
package com.transsion.xuanniao.account.comm.mvpbase;

/**
 * The part every answer has: code 0 or an error code, its message, and for limits the end time.
 */
public class BaseData {
    public int code;
    public String message;
    public ErrorExtend errorExtend;

    public static class ErrorExtend {
        public long endTime;

        public long getEndTime() {
            return endTime;
        }
    }
}
