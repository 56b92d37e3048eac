/*
 * Represents the final step of a simulation chain, carrying an operation status and a financial
 * status. It closes the chain: then throws and next returns null, so no step can follow it.
 */
package com.braberix.headstart.pc.simulator;

public class FinancialResultSimulation extends Simulation {
    int operationStatus;
    int financialStatus;

    FinancialResultSimulation(int operationStatus, int financialStatus) {
        this.operationStatus = operationStatus;
        this.financialStatus = financialStatus;
    }

    int operationStatus() {
        return operationStatus;
    }

    int financialStatus() {
        return financialStatus;
    }

    public static FinancialResultSimulation result(int operationStatus, int financialStatus) {
        return new FinancialResultSimulation(operationStatus, financialStatus);
    }

    @Override
    Simulation then(Simulation next) {
        throw new IllegalStateException(getClass().getSimpleName() + " must be last simulation in chain");
    }

    @Override
    public Simulation next() {
        return null;
    }

    @Override
    protected void asString(StringBuilder b) {
        super.asString(b);
        b.append("(0x").append(Integer.toHexString(operationStatus)).append(')').append("(0x")
                .append(Integer.toHexString(financialStatus)).append(')');
    }
}
