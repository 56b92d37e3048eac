/*
 * Static, process-wide table from three-letter currency codes to four-character numeric strings,
 * seeded with five entries and open to more through setNumericCode. Keys are stored upper-case and
 * every lookup upper-cases its argument, so "usd" and "USD" both give "0840"; a null code throws
 * from toUpperCase. getNumericCode rejects unknown codes, while abbr2Code and code2Abbr hand the
 * input back unchanged, e.g. abbr2Code("XYZ") gives "XYZ".
 */
package com.braberix.headstart.spi;

import com.braberix.util.Assert;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class ISO4217CurrencyCodes {

    private static final Hashtable codes = new Hashtable();

    static {
        setNumericCode("USD", "0840");
        setNumericCode("EUR", "0978");
        setNumericCode("GBP", "0826");
        setNumericCode("ISK", "0352");
        setNumericCode("ZAR", "0710");
    }

    public static boolean containsAlphaCode(String alphaCode) {
        return codes.containsKey(alphaCode.toUpperCase());
    }

    public static String getNumericCode(String alphaCode) {
        String code = (String) codes.get(alphaCode.toUpperCase());

        if (code == null) throw new IllegalArgumentException("Unsupported currency code: " + alphaCode);

        return code;
    }

    public static void setNumericCode(String alphaCode, String numericCode) {
        Assert.notNull(alphaCode);
        Assert.notNull(numericCode);
        codes.put(alphaCode.toUpperCase(), numericCode);
    }

    public static Set getSupportedAlphaCodes() {
        return codes.keySet();
    }

    public static String abbr2Code(String abbr) {
        String out = (String) codes.get(abbr.toUpperCase());
        return null != out ? out : abbr;
    }

    /**
     * Linear scan over the values; if several codes share one numeric value, Hashtable iteration
     * order decides which one is returned.
     */
    public static String code2Abbr(String code) {
        String out = code;
        for (Enumeration e = codes.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (codes.get(key).equals(code)) {
                out = key;
                break;
            }
        }
        return out;
    }

    private ISO4217CurrencyCodes() {
    }
}
