/*
 * Marks a signature verification step in a chain and carries no data.
 */
package com.braberix.headstart.pc.simulator;

public class SignatureVerificationSimulation extends Simulation {
    public static final SignatureVerificationSimulation signature() {
        return new SignatureVerificationSimulation();
    }
}
