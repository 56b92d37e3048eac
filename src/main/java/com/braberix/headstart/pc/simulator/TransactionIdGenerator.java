/*
 * Produces transaction ids through a replaceable static provider. The default provider increments
 * a counter and formats it with at least twelve digits and no grouping, so the first id is
 * "000000000001".
 */
package com.braberix.headstart.pc.simulator;

import java.text.NumberFormat;

/**
 * Emulates external provider of unique transaction id.
 */
public class TransactionIdGenerator {
    /**
     * Public and mutable, so another Provider can be swapped in and nextId uses it from then on.
     */
    public static Provider provider = new DefaultProvider();

    static class DefaultProvider implements Provider {
        public NumberFormat formatter;
        public int counter;

        public DefaultProvider(int initialCounter) {
            this.counter = initialCounter;
            this.formatter = NumberFormat.getIntegerInstance();
            formatter.setMinimumIntegerDigits(12);
            formatter.setGroupingUsed(false);
        }

        public DefaultProvider() {
            this(0);
        }

        /**
         * Pre-increment means the first id after an initialCounter of n is n + 1.
         */
        public String nextId() {
            return formatter.format(++counter);
        }
    }

    interface Provider {
        String nextId();
    }

    private TransactionIdGenerator() {
    }

    public static String nextId() {
        return provider.nextId();
    }
}
