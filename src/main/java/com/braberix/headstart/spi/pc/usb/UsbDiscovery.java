/*
 * Lists USB devices through native calls and loads the native library named usb when the class is
 * first initialized. A scan initializes the native layer, finds busses and devices, then walks
 * them with UsbDeviceEnumeration. For each device, native code fills in one descriptor. Like the
 * serial discovery, it caches the descriptors from the last scan and replays them unless a rescan
 * is forced or the cache is empty.
 */
package com.braberix.headstart.spi.pc.usb;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.util.Assert;

import java.util.Enumeration;
import java.util.Vector;

public class UsbDiscovery implements HeadstartDeviceDiscovery {
    static {
        System.loadLibrary("usb");
    }
    private native void usbInit();
    private native void usbFindBusses();
    private native void usbFindDevices();
    private native void setUsbBusses();
    private native void fillDeviceDescriptor(long device, DeviceDescriptor deviceDescriptor);

    private long usbBusses;
    private DeviceDiscoveryListener listener;
    private Vector<DeviceDescriptor> deviceDescriptors;
    private volatile boolean stopped;

    public UsbDiscovery() {
    }

    @Override
    public String getSupportedDeviceType() {
        return "USB";
    }

    public synchronized Vector discoverDevices(DeviceDiscoveryListener aListener, boolean rescan) throws HeadstartOperationException {
        Assert.notNull(aListener);
        listener = aListener;
        if (rescan || deviceDescriptors == null || deviceDescriptors.size() <= 0) {
            reset();
            findDevices();
            notifyDiscoveryCompleted();
        } else {
            notifyKnownDevices();
            notifyDiscoveryCompleted();
        }
        return deviceDescriptors;
    }

    public void stop() {
        stopped = true;
    }

    private void reset() {
        deviceDescriptors = new Vector<DeviceDescriptor>();
        stopped = false;
    }

    private void findDevices() {
        // These four steps run in this order on every scan, and usbBusses is read only after
        // setUsbBusses.
        usbInit();
        usbFindBusses();
        usbFindDevices();
        setUsbBusses();
        Enumeration<Long> devices = new UsbDeviceEnumeration(usbBusses);
        // A stop() from another thread ends the walk after the current device; descriptors found
        // so far are kept and still reported as complete.
        while(!stopped && devices.hasMoreElements()) {
            // Each descriptor starts with an empty name and is then completed by
            // fillDeviceDescriptor from the device handle.
            DeviceDescriptor deviceDescriptor = new DeviceDescriptor(getSupportedDeviceType(), "");
            fillDeviceDescriptor(devices.nextElement(), deviceDescriptor);
            deviceDescriptors.add(deviceDescriptor);
            notifyDeviceFound(deviceDescriptor);
        }
    }

    private void notifyKnownDevices() {
        Enumeration devs = deviceDescriptors.elements();
        while (devs.hasMoreElements()) {
            notifyDeviceFound((DeviceDescriptor) devs.nextElement());
        }
    }

    private void notifyDeviceFound(DeviceDescriptor descriptor) {
        listener.onDeviceFound(this, descriptor);
    }

    private void notifyDiscoveryCompleted() {
        listener.onDiscoveryCompleted(this, deviceDescriptors);
    }

}
