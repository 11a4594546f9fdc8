// Stand-in for the maker's analytics library: events are only logged.
package tech.palm.lib.athena;

import android.content.Context;
import android.util.Log;

public class AthenaImpl {
    private static final AthenaImpl INSTANCE = new AthenaImpl();

    public static AthenaImpl getInstance(Context context) {
        return INSTANCE;
    }

    public void addHeadAccountId(String accountId) {
        Log.d("AthenaImpl", "account " + accountId);
    }

    public void verifyPasswordResult(int success, String detail) {
        Log.d("AthenaImpl", "verifyPassword " + success + " " + detail);
    }

    public void bingTpResult(int bind, String type, int success, String code) {
        Log.d("AthenaImpl", "bindThird " + bind + " " + type + " " + success + " " + code);
    }

    public void bindEnd(String what, int success, int hasEmail) {
        Log.d("AthenaImpl", "bindEnd " + what + " " + success + " " + hasEmail);
    }
}
