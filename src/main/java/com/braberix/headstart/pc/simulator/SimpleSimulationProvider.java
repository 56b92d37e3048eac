package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.eft.DeviceState;

import static com.braberix.headstart.pc.simulator.DeviceStatusSimulation.status;
import static com.braberix.headstart.pc.simulator.FinancialResultSimulation.result;
import static com.braberix.headstart.pc.simulator.SignatureVerificationSimulation.signature;
import static com.braberix.headstart.pc.simulator.Simulation.sequence;

/**
 * Ignores the context, so amount and currency never change the script, and no step sleeps. Each
 * operationIndex always returns the same chain.
 */
public class SimpleSimulationProvider implements SimulationProvider {

    /**
     * Index order: 0 financial initialization, 1 sale, 2 sale decline, 3 sale with signature, 4
     * sale void, 5 start day, 6 end day. This differs from the order in Mped400SimulatorProvider,
     * so the same operationIndex can select a different operation depending on the provider. The
     * sale scripts here also report 0x17 and 0x18, which the Mped400 sale fallback skips. The
     * signature script places signature() before the 0x23 status and ends with financial status
     * 0x2.
     */
    static Simulation [] SCRIPTS = {
            // financial initialization
            sequence(
                    status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                    status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                    status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                    result(0x1, 0x3)),                                                                     // final result: 'device initialized'
                // sale
                sequence(
                        status(0x14, DeviceState.getState(0x14), true),                                        // State 'STATE_WAITING_FOR_CARD' (0x0014)
                        status(0x15, DeviceState.getState(0x15), true),                                        // State 'STATE_CARD_INSERTED' (0x0015)
                        status(0x16, DeviceState.getState(0x16), true),                                        // State 'STATE_CARD_VALIDATED' (0x0016)
                        status(0x17, DeviceState.getState(0x17), true),                                        // State 'STATE_CHECKING_ACCOUNT' (0x0017)
                        status(0x18, DeviceState.getState(0x18), true),                                        // State 'STATE_CHECKING_CARD' (0x0018)
                        status(0x19, DeviceState.getState(0x19), false),                                       // State (0x0019)
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        status(0x1B, DeviceState.getState(0x1B), true),                                        // State 'STATE_REMOVE_CARD' (0x001B)
                        result(0x1, 0x1)),                                                                     // result
                // sale decline
                sequence(
                        status(0x14, DeviceState.getState(0x14), true),                                        // State 'STATE_WAITING_FOR_CARD' (0x0014)
                        status(0x15, DeviceState.getState(0x15), true),                                        // State 'STATE_CARD_INSERTED' (0x0015)
                        status(0x16, DeviceState.getState(0x16), true),                                        // State 'STATE_CARD_VALIDATED' (0x0016)
                        status(0x17, DeviceState.getState(0x17), true),                                        // State 'STATE_CHECKING_ACCOUNT' (0x0017)
                        status(0x18, DeviceState.getState(0x18), true),                                        // State 'STATE_CHECKING_CARD' (0x0018)
                        status(0x19, DeviceState.getState(0x19), false),                                       // State (0x0019)
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        status(0x1B, DeviceState.getState(0x1B), true),                                        // State 'STATE_REMOVE_CARD' (0x001B)
                        result(0x1, 0x2)),                                                                     // result
                // sale request signature
                sequence(
                        status(0x14, DeviceState.getState(0x14), true),                                        // State 'STATE_WAITING_FOR_CARD' (0x0014)
                        status(0x15, DeviceState.getState(0x15), true),                                        // State 'STATE_CARD_INSERTED' (0x0015)
                        status(0x16, DeviceState.getState(0x16), true),                                        // State 'STATE_CARD_VALIDATED' (0x0016)
                        status(0x17, DeviceState.getState(0x17), true),                                        // State 'STATE_CHECKING_ACCOUNT' (0x0017)
                        status(0x18, DeviceState.getState(0x18), true),                                        // State 'STATE_CHECKING_CARD' (0x0018)
                        status(0x1A, DeviceState.getState(0x1A), true),                                        // State 'STATE_CARD_DATA' (0x001A)
                        status(0x20, DeviceState.getState(0x20), false),                                       // status 'idle'
                        status(0x21, DeviceState.getState(0x21), false),                                       // status 'connecting...'
                        signature(),
                        status(0x23, DeviceState.getState(0x23), false),                                       // status 'display application menu'
                        result(0x1, 0x2)),                                                                     // result
                // sale void
                sequence(
                        status(0x20, DeviceState.getState(0x20), false),                           // status 'idle'
                        status(0x21, DeviceState.getState(0x21), false),                           // status 'connecting...'
                        status(0x23, DeviceState.getState(0x23), false),                           // status 'display application menu'
                        result(0x1, 0x1)),                                                                     // final result - approved
                // start day
                sequence(
                        status(0x20, DeviceState.getState(0x20), false),                           // status 'idle'
                        status(0x21, DeviceState.getState(0x21), false),                           // status 'connecting...'
                        status(0x23, DeviceState.getState(0x23), false),                           // status 'display application menu'
                        result(0x1, 0x4)),                                // final result approved
                // end day
                sequence(
                        status(0x20, DeviceState.getState(0x20), false),                           // status 'idle'
                        status(0x21, DeviceState.getState(0x21), false),                           // status 'connecting...'
                        status(0x23, DeviceState.getState(0x23), false),                           // status 'display application menu'
                        result(0x1, 0x4))                                                                      // final result approved
    };

    @Override
    public String name() {
        return this.getClass().getSimpleName();
    }

    /**
     * An index outside 0..6 throws ArrayIndexOutOfBoundsException. The chains are built once at
     * class load and shared between calls.
     */
    @Override
    public Simulation simulate(int operationIndex) {
        return SCRIPTS[operationIndex];
    }

    /**
     * Nothing is read from the context, so it is not stored.
     */
    @Override
    public void setSimulationContext(SimulationContext ctx) {
        // nothing to do
    }
}
