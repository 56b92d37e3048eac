/*
 * Represents a failure step in a simulation chain; fire throws a DeviceException built from
 * errorCode.
 */
package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.api.DeviceException;
import com.braberix.headstart.api.HeadstartOperationException;

public class ExceptionSimulation extends Simulation {
    int errorCode;

    ExceptionSimulation(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Never returns normally.
     */
    void fire() throws HeadstartOperationException {
        throw new DeviceException(errorCode);
    }

    public static ExceptionSimulation error(int errorCode) {
        return new ExceptionSimulation(errorCode);
    }

    @Override
    protected void asString(StringBuilder b) {
        super.asString(b);
        // Appends the error code in lowercase hex, so error(0xC) prints as
        // "ExceptionSimulation(0xc)".
        b.append("(0x").append(Integer.toHexString(errorCode)).append(')');
    }
}
