/*
 * Links simulation steps into a singly linked chain: sequence joins entries through then,
 * consumers walk it with next, and toString prints each step onward.
 */
package com.braberix.headstart.pc.simulator;

public class Simulation {
    Simulation next = null;

    Simulation then(Simulation next) {
        this.next = next;
        return this;
    }

    public Simulation next() {
        return next;
    }

    /**
     * For sequence(a, b, c), c stays last, b.then(c) and then a.then(b) link the chain, and a is
     * returned.
     */
    public static Simulation sequence(Simulation... entries) {
        assert null != entries;
        int i = entries.length - 1;
        assert i >= 0;
        Simulation next = entries[i];
        while(i > 0) {
            next = entries[--i].then(next);
        }

        return next;
    }

    protected void asString(StringBuilder b) {
        b.append(this.getClass().getSimpleName());
    }

    /**
     * Final, so subclasses change the output only through asString.
     */
    public final String toString() {
        StringBuilder b = new StringBuilder();
        asString(b);
        Simulation current = next();
        while(null != current) {
            b.append(',');
            current.asString(b);
            current = current.next();
        }

        return b.toString();
    }
}
