/*
 * Contract for one kind of device transport: it names the device type it handles, exposes
 * discovery, and opens a SyncRawConnection by device name or by descriptor.
 */
package com.braberix.headstart.spi;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;

public interface DeviceManager {
    String getSupportedDeviceType();
    HeadstartDeviceDiscovery getDeviceDiscovery();
    SyncRawConnection connect(String deviceName) throws HeadstartOperationException;
    SyncRawConnection connect(DeviceDescriptor device) throws HeadstartOperationException;
}
