// Stand-in for the maker's analytics library: events are only logged.
package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

public class AthenaCust {
    private final String event;
    private final int tid;
    private Bundle bundle;

    public AthenaCust(String event, int tid) {
        this.event = event;
        this.tid = tid;
    }

    public AthenaCust trackCommon(Bundle bundle, Bundle extra) {
        this.bundle = bundle;
        return this;
    }

    public void submit() {
        Log.d("AthenaCust", tid + " " + event + " " + bundle);
    }
}
