/*
 * Contract for script sources: a name, a chain per operation index, and context injection.
 */
package com.braberix.headstart.pc.simulator;

public interface SimulationProvider {
    String name();
    Simulation simulate(int operationIndex);
    void setSimulationContext(SimulationContext ctx);
}
