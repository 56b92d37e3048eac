/*
 * Walks the USB devices from the bus list handle it is given and yields each device as a native
 * long handle; the native calls keep the cursor, which starts at the head device set in the
 * constructor.
 */
package com.braberix.headstart.spi.pc.usb;

import java.util.Enumeration;

class UsbDeviceEnumeration implements Enumeration<Long> {
    private native void setHeadDevice();
    private native boolean hasMoreUsbDevices();
    private native long nextUsbDevice();

    private long usbBus;
    private long usbDevice;
    public UsbDeviceEnumeration(long usbBus) {
        assert usbBus != 0;
        this.usbBus = usbBus;
        this.setHeadDevice();
    }
    @Override
    public boolean hasMoreElements() {
        return this.hasMoreUsbDevices();
    }

    @Override
    public Long nextElement() {
        return this.nextUsbDevice();
    }

}
