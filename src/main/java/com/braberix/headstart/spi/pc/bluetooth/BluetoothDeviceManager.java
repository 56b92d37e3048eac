/*
 * Finds Bluetooth devices through the javax.bluetooth DiscoveryAgent and opens serial-port stream
 * connections to them, serving as both DeviceManager and its own discovery service. Each device
 * becomes a "BT" DeviceDescriptor holding its address and a btspp URL on channel 1, which connect
 * opens with Connector. discoverDevices either replays the stored list or runs a live inquiry,
 * blocking on this object's monitor until the inquiry callback or stop wakes it.
 */
package com.braberix.headstart.spi.pc.bluetooth;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.Assert;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PC Bluetooth device manager, based on the BlueCove library.
 */
public class BluetoothDeviceManager implements HeadstartDeviceDiscovery, DeviceManager {

    final static Logger log = LoggerFactory.getLogger(BluetoothDeviceManager.class.getName());

    final static String UNKNOWN_DEVICE_NAME = "Unknown Bluetooth device";

    final static String URL_ATTRIBUTE = "URL";

    final static String ADDRESS_ATTRIBUTE = "Address";

    final static int channel = 1;

    /**
     * Connect timeout in ms
     */
    final static String CONNECT_TIMEOUT = "6000";

    /**
     * Filled by discovery and handed back to callers as this same Vector, so a later forced
     * discovery clears the list they hold.
     */
    final Vector<DeviceDescriptor> discoveredDevices = new Vector<DeviceDescriptor>();

    /**
     * Non-null only while a forced discovery is running; stop uses it both to detect that and to
     * cancel the inquiry.
     */
    DiscoveryListener discoveryListener = null;

    public BluetoothDeviceManager() {
        // Sets a JVM-wide system property only when it is unset, so a value given on the command
        // line or earlier in code takes precedence; the value is a string because system
        // properties are strings.
        if (System.getProperty("bluecove.connect.timeout") == null) {
            System.setProperty("bluecove.connect.timeout", CONNECT_TIMEOUT);
        }
    }

    public String getSupportedDeviceType() {
        return "BT";
    }

    public HeadstartDeviceDiscovery getDeviceDiscovery() {
        return this;
    }

    public SyncRawConnection connect(String deviceName) throws HeadstartOperationException {
        log.debug("connect to device by name: " + deviceName);
        try {
            DeviceDescriptor deviceDescriptor = null;
            // Matches the friendly name exactly and case-sensitively against paired and cached
            // devices; with duplicate names the first hit in HashSet order wins, and the fallback
            // name from getDeviceName can match several devices.
            for (DeviceDescriptor d : getKnownDevices()) {
                if (deviceName.equals(d.getName())) {
                    deviceDescriptor = d;
                    break;
                }
            }
            if (deviceDescriptor == null) {
                throw new HeadstartOperationException("No paired Bluetooth devices can be found with this name. Try to discover devices first");
            }
            StreamConnection streamConnection = (StreamConnection) Connector.open(deviceDescriptor.getAttribute(URL_ATTRIBUTE));
            return new BluetoothConnection(streamConnection);
        } catch (IOException e) {
            throw new HeadstartOperationException("Bluetooth communication error while connecting to Bluetooth device \"" + deviceName + '"', e);
        }
    }

    public SyncRawConnection connect(DeviceDescriptor descriptor) throws HeadstartOperationException {
        log.debug("connect to device by descriptor: " + descriptor);
        try {
            // Resolution order: the URL attribute, then a URL built from the Address attribute,
            // then a lookup by name.
            String url = descriptor.getAttribute(URL_ATTRIBUTE);
            if (null == url) {
                String addr = descriptor.getAttribute(ADDRESS_ATTRIBUTE);
                if (null != addr) {
                    url = buildUrl(addr);
                }
            }
            if (null != url) {
                StreamConnection streamConnection = (StreamConnection) Connector.open(url);
                return new BluetoothConnection(streamConnection);
            } else {
                // The name path can itself throw HeadstartOperationException, which the catch
                // below wraps once more.
                return connect(descriptor.getName());
            }
        } catch (Exception e) {
            log.error("Error connecting to remote device", e);
            throw new HeadstartOperationException(e);
        }
    }

    /**
     * Synchronized on this manager, so only one discovery runs at a time; the wait below releases
     * the lock so the inquiry callback and stop can enter.
     */
    public synchronized Vector<DeviceDescriptor> discoverDevices(DeviceDiscoveryListener discoveryListener, boolean force) throws HeadstartOperationException {
        Assert.notNull(discoveryListener);
        boolean tracing = log.isInfoEnabled();
        if (tracing) {
            log.info("Starting disovering devices (force=" + force + ") ...");
        }
        try {
            // Without force no radio inquiry runs: the list is filled from paired and cached
            // devices only when empty, then each entry and the completion are reported to the
            // listener on the calling thread.
            if (!force) {
                if (discoveredDevices.isEmpty()) {
                    discoveredDevices.addAll(getKnownDevices());
                }
                for (DeviceDescriptor discoveredDevice : discoveredDevices) {
                    discoveryListener.onDeviceFound(this, discoveredDevice);
                }
                discoveryListener.onDiscoveryCompleted(this, discoveredDevices);
                return discoveredDevices;
            } else {
                DiscoveryAgent discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
                // do discovery
                discoveredDevices.clear();
                this.discoveryListener = new DiscoveryListener() {

                    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
                        throw new UnsupportedOperationException();
                    }

                    public void serviceSearchCompleted(int transID, int respCode) {
                        throw new UnsupportedOperationException();
                    }

                    // Called by the discovery agent when the inquiry ends; notifying under the
                    // manager's lock wakes the wait in discoverDevices.
                    public void inquiryCompleted(int discType) {
                        synchronized (BluetoothDeviceManager.this) {
                            BluetoothDeviceManager.this.notifyAll();
                        }
                    }

                    public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
                        DeviceDescriptor deviceDescriptor = toDescriptor(device);
                        log.debug("call onDeviceFound :" + deviceDescriptor);
                        // discoveryListener here is the method parameter, which shadows the field,
                        // so the caller's listener hears of each device as it arrives.
                        discoveryListener.onDeviceFound(BluetoothDeviceManager.this, deviceDescriptor);
                        discoveredDevices.add(deviceDescriptor);
                    }

                };

                // GIAC asks for all generally discoverable devices; if startInquiry returns false
                // the wait is skipped and the empty list is reported as complete.
                if (discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this.discoveryListener)) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        discoveryAgent.cancelInquiry(this.discoveryListener);
                        Thread.currentThread().interrupt();
                        throw new HeadstartOperationException("Bluetooth device discovery interrupted", e);
                    }
                }

                log.debug("call onDiscoveryCompleted, total devices found :" + discoveredDevices.size());
                discoveryListener.onDiscoveryCompleted(this, discoveredDevices);
                return discoveredDevices;
            }
        } catch (IOException e) {
            throw new HeadstartOperationException("Communication error during Bluetooth device discovery", e);
        } finally {
            log.trace("Clean up listener from discoverDevices() operation");
            this.discoveryListener = null;
        }
    }

    /**
     * Does nothing unless a forced discovery is in progress; otherwise it cancels the inquiry and
     * wakes the waiting discoverDevices, which then reports whatever was found so far.
     */
    public synchronized void stop() {
        if (log.isTraceEnabled()) {
            log.trace("stop() called");
        }

        if (null == this.discoveryListener) {
            return;
        }

        try {
            LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this.discoveryListener);
            this.notifyAll();
        } catch (IOException ioe) {
            log.error("Error while cancelling Bluetooth discovery process", ioe);
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("Clean up listener from stop() operation");
            }
            this.discoveryListener = null;
        }
    }

    /**
     * Union of pre-known devices and those seen in earlier inquiries; retrieveDevices returns null
     * for an empty list, hence the checks, and the set collapses only entries that
     * DeviceDescriptor equality treats as equal.
     */
    Collection<DeviceDescriptor> getKnownDevices() throws IOException {
        DiscoveryAgent discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
        Set<DeviceDescriptor> devices = new HashSet<DeviceDescriptor>();
        RemoteDevice[] paired = discoveryAgent.retrieveDevices(DiscoveryAgent.PREKNOWN);
        if (paired != null) {
            for (RemoteDevice remoteDevice : paired) {
                devices.add(toDescriptor(remoteDevice));
            }
        }
        RemoteDevice[] cached = discoveryAgent.retrieveDevices(DiscoveryAgent.CACHED);
        if (cached != null) {
            for (RemoteDevice device : cached) {
                devices.add(toDescriptor(device));
            }
        }
        return devices;
    }

    String buildUrl(String btAddr) {
        return new StringBuilder(32).append("btspp://").append(btAddr).append(":").append(channel).toString();
    }

    DeviceDescriptor toDescriptor(RemoteDevice device) {
        String deviceName = getDeviceName(device);
        String btAddr = device.getBluetoothAddress();
        DeviceDescriptor d = new DeviceDescriptor("BT", deviceName);
        d.setAttribute(ADDRESS_ATTRIBUTE, btAddr);
        d.setAttribute(URL_ATTRIBUTE, buildUrl(btAddr));
        return d;
    }

    /**
     * Passing false lets the stack answer from its cached name instead of querying the device; an
     * I/O failure falls back to the shared placeholder name.
     */
    String getDeviceName(RemoteDevice device) {
        try {
            return device.getFriendlyName(false);
        } catch (IOException e) {
            return UNKNOWN_DEVICE_NAME;
        }
    }

}
