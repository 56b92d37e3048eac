/*
 * Represents a device status step in a simulation chain, holding a status code, its message and
 * whether cancelling is allowed at that step.
 */
package com.braberix.headstart.pc.simulator;

public class DeviceStatusSimulation extends Simulation {
    final int code;
    final String statusMessage;
    final boolean cancelAllowed;

    DeviceStatusSimulation(int code, String statusMessage, boolean cancelAllowed) {
        this.code = code;
        this.statusMessage = statusMessage;
        this.cancelAllowed = cancelAllowed;
    }

    int code() {
        return code;
    }

    @Override
    protected void asString(StringBuilder b) {
        super.asString(b);
        // Appends the code in lowercase hex, so code 0x1B prints as
        // "DeviceStatusSimulation(0x1b)".
        b.append("(0x").append(Integer.toHexString(code)).append(')');
    }

    public static DeviceStatusSimulation status(int code, String statusMessage, boolean cancelAllowed) {
        return new DeviceStatusSimulation(code, statusMessage, cancelAllowed);
    }
}
