/*
 * Contract for a named protocol that, given a DeviceManager to reach the device, a descriptor and
 * a shared secret, opens a HeadstartDeviceConnection or throws HeadstartOperationException.
 */
package com.braberix.headstart.spi;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;

public interface HeadstartProtocol {

    String getName();

    HeadstartDeviceConnection openDeviceConnection(DeviceManager deviceManager,
                                             DeviceDescriptor deviceDescriptor,
                                             byte[] sharedSecret) throws HeadstartOperationException;
}
