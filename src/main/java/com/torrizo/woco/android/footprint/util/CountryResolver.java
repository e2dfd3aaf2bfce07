/*
 * Returns the country ISO code reported by the mobile network, falling back to the default
 * locale's language code when that value is null or empty; getLanguage returns that same locale
 * language code directly.
 */
package com.torrizo.woco.android.footprint.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

public class CountryResolver {

    private static final String CLASSTAG = "CountryResolver";

    public static String getCountryCode(Context context) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getNetworkCountryIso();
        if (!resolvedCountryCode(countryCode)) {
            countryCode = Locale.getDefault().getLanguage();
            Log.d(CLASSTAG, "Resolved Country via language");
        } else {
            Log.d(CLASSTAG, "Resolved Country via SIM / Telephony Manager");
        }
        return countryCode;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * True only for a non-null, non-empty code, so an empty network ISO value sends getCountryCode
     * to the locale fallback.
     */
    private static boolean resolvedCountryCode(String countryCode) {
        return !(countryCode == null || countryCode.equals(""));
    }



}
