/*
 * Represents a pause step in a simulation chain: sleep blocks the calling thread for delayMs
 * milliseconds and turns an interrupt into an unchecked exception.
 */
package com.braberix.headstart.pc.simulator;

public class DelaySimulation extends Simulation {
    long delayMs;

    DelaySimulation(long delayMs) {
        this.delayMs = delayMs;
    }

    void sleep() {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted delay simulation", e);
        }
    }

    public static DelaySimulation delay(long delayMs) {
        return new DelaySimulation(delayMs);
    }
}
