/*
 * Translates between three-letter currency abbreviations and four-digit numeric code strings,
 * using the fixed CODES table loaded into two maps by one shared instance. A lookup that misses
 * returns its input unchanged, so code2Abbr("0978") gives "EUR" but code2Abbr("0999") gives
 * "0999".
 */
package com.braberix.headstart.pc.simulator;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility for converting ISO4217 currency abbreviation to code string and
 * vice-versa.
 */
public class ISO4217Converter {
    // @formatter:off
    static final String[][] CODES = {
            { "GBP", "0826" },
            { "USD", "0840" },
            { "EUR", "0978" },
            { "ZAR", "0710" }
    };
    // @formatter:on
    static final ISO4217Converter instance = new ISO4217Converter();

    public static String code2Abbr(String code) {
        String abbr = instance.code2Abbr.get(code);
        return null != abbr ? abbr : code;
    }

    public static String abbr2Code(String abbr) {
        String code = instance.abbr2Code.get(abbr);
        return null != code ? code : abbr;
    }

    final Map<String, String> code2Abbr = new HashMap<>();
    final Map<String, String> abbr2Code = new HashMap<>();

    /**
     * Runs during static initialization and relies on CODES being declared above instance;
     * otherwise CODES would still be null here.
     */
    ISO4217Converter() {
        for (String[] pair : CODES) {
            abbr2Code.put(pair[0], pair[1]);
            code2Abbr.put(pair[1], pair[0]);
        }
    }
}
