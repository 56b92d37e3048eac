/*
 * Converts between euros and Pts at the fixed rate EUROS_CHANGE, rounding Pts to whole units and
 * euros to two decimals.
 */
package com.brivaro.pozapps.util;

public final class CurrencyChange {

    public static final double EUROS_CHANGE = 166.386;


    private CurrencyChange() {
    }


    public static double changeEurosToPts(final double dEuros) {
        return Math.rint(dEuros * EUROS_CHANGE);
    }


    public static double changePtsToEuros(final double dPts) {
        return Math.rint(dPts * 100 / EUROS_CHANGE) / 100;
    }

}
