/*
 * Opens USB connections by device name, with or without a serial number, and hands out a new
 * UsbDiscovery for each discovery request; both report the device type "USB".
 */
package com.braberix.headstart.spi.pc.usb;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SyncRawConnection;

public class UsbDeviceManager implements DeviceManager {
    public UsbDeviceManager() {
    }

    @Override
    public SyncRawConnection connect(String id) throws HeadstartOperationException {
        return new UsbConnection(id, (Long)null);
    }

    @Override
    public SyncRawConnection connect(DeviceDescriptor descriptor) throws HeadstartOperationException {
        // When the descriptor has a serialNumber attribute, it must be a decimal number, because
        // UsbConnection parses it as a long.
        return new UsbConnection(descriptor.getName(), descriptor.getAttribute("serialNumber"));
    }

    @Override
    public HeadstartDeviceDiscovery getDeviceDiscovery() {
        return new UsbDiscovery();
    }

    @Override
    public String getSupportedDeviceType() {
        return "USB";
    }
}
