/*
 * Static country table and a lookup of the dialling code used by the phone inputs.
 */
package com.transsion.xuanniao.account.model.data;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The countries the phone inputs offer: ISO code, name and dialling code.
 */
public class CountryData {
    /**
     * Each row holds ISO code, name and dialling code; getCountryCode matches on column 0 and
     * returns column 2.
     */
    public static final String[][] COUNTRIES = {
            {"CN", "China", "86"}, {"EG", "Egypt", "20"}, {"ET", "Ethiopia", "251"},
            {"GB", "United Kingdom", "44"}, {"GH", "Ghana", "233"}, {"IN", "India", "91"},
            {"KE", "Kenya", "254"}, {"NG", "Nigeria", "234"}, {"PK", "Pakistan", "92"},
            {"TZ", "Tanzania", "255"}, {"US", "United States", "1"}};

    /**
     * The dialling code of the SIM's country, else of the locale's; "234" when neither is listed.
     */
    public static String getCountryCode(Context context) {
        String iso = null;
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // SIM country codes are usually lower case, such as "ng", hence the case-insensitive
            // match below.
            iso = tm == null ? null : tm.getSimCountryIso();
        }
        if (TextUtils.isEmpty(iso)) {
            // With no SIM country, the locale's region is used, and that may be empty too.
            iso = Locale.getDefault().getCountry();
        }
        for (String[] country : COUNTRIES) {
            if (country[0].equalsIgnoreCase(iso)) {
                return country[2];
            }
        }
        // An unmatched or empty code, for example "FR", gives "234", the code listed for Nigeria.
        return "234";
    }
}
