// Stand-in for the maker's domain-balancing library: every URL keeps its own host.
package com.transsion.gslb;

public class GslbSdk {
    public static String getDomain(String url, boolean useCache) {
        return url;
    }
}
