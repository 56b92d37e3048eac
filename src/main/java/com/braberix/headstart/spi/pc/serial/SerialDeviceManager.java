/*
 * Opens serial ports by name through the gnu.io comm API and lists the serial ports the system
 * reports. connect refuses a port that is already owned, then opens it, waiting up to the
 * configured timeout. It checks that the port really is serial, applies fixed line settings and
 * wraps it in a SerialPortConnection. Every failure is rethrown as HeadstartOperationException.
 * The nested discovery caches the descriptors from its last scan and replays them to a new
 * listener unless a rescan is forced.
 */
package com.braberix.headstart.spi.pc.serial;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.Assert;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialDeviceManager implements DeviceManager {
	private final static Logger LOG = LoggerFactory.getLogger("com.braberix.headstart.spi.pc.serial.SerialDeviceManager");

	private static final String DEVICE_TYPE = "COM";

	/**
	 * Used by the no-argument constructor; the explicit constructor rejects zero or negative
	 * values.
	 */
	private static final int DEFAULT_TIMEOUT = 60000; // ms

	private final int timeout; // ms

	public SerialDeviceManager(int timeout) {
		Assert.greater(timeout, 0, "Bad timeout value.");
		this.timeout = timeout;
	}

	public SerialDeviceManager() {
		this(DEFAULT_TIMEOUT);
	}

	public String getSupportedDeviceType() {
		return DEVICE_TYPE;
	}

	public HeadstartDeviceDiscovery getDeviceDiscovery() {
		return new SerialDeviceDiscovery();
	}

	public SyncRawConnection connect(String deviceName) throws HeadstartOperationException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("connect to device by name: " + deviceName);
		}
		try {
			CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(deviceName);
			// Checked first so that an owned port fails at once instead of waiting out the open
			// timeout.
			if (cpi.isCurrentlyOwned()) {
				throw new BureauConnector.ConnectorException("Port is currently in use.");
			}
			CommPort cp = cpi.open(this.getClass().getName(), timeout);
			if (!(cp instanceof SerialPort)) {
				// A port that is not serial is closed before throwing, so it is not left owned by
				// this application.
				cp.close();
				throw new BureauConnector.ConnectorException("Unsupported port type.");
			}
			SerialPort port = (SerialPort) cp;
			try {
				configurePort(port);
			} catch (Exception e) {
				// A port that cannot be configured is closed, and the original exception then goes
				// on to the outer handler.
				port.close();
				throw e;
			}
			return new SerialPortConnection(port);
		} catch (Exception e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("connection to device by name failed");
			}
			throw new HeadstartOperationException(e);
		}
	}

	public SyncRawConnection connect(DeviceDescriptor deviceDescriptor) throws HeadstartOperationException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("connect to device by descriptor: " + deviceDescriptor);
		}
		return connect(deviceDescriptor.getName());
	}

	private void configurePort(SerialPort port) throws Exception {
		// Fixed line settings: 115200 baud, 8 data bits, 2 stop bits, no parity. With the receive
		// threshold and timeout disabled, reads are cut short by neither limit.
		port.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE);
		port.disableReceiveThreshold();
		port.disableReceiveTimeout();
	}



	/**
	 * getDeviceDiscovery returns a new instance on each call, so this device cache lives only as
	 * long as one discovery object.
	 */
	public static class SerialDeviceDiscovery implements HeadstartDeviceDiscovery {
		private DeviceDiscoveryListener listener;
		private Vector devices;
		private volatile boolean stopped;

		public String getSupportedDeviceType() {
			return DEVICE_TYPE;
		}

		public synchronized Vector discoverDevices(DeviceDiscoveryListener aListener, boolean rescan) throws HeadstartOperationException {
		    Assert.notNull(aListener);
			listener = aListener;
			if (LOG.isInfoEnabled()) {
				LOG.info("Starting disovering devices (force=" + rescan + ") ...");
			}
			// A full scan runs when it is forced or when the last scan found nothing; otherwise
			// the cached list is replayed to the new listener. Either path ends with one
			// completion notice, and the Vector returned is the cached field itself.
			if (rescan || devices == null || devices.size() <= 0) {
				reset();
                enumeratePorts();
                notifyDiscoveryCompleted();
			} else {
				notifyKnownDevices();
				notifyDiscoveryCompleted();
			}
			return devices;
		}

		/**
		 * Sets a volatile flag that the scan loop checks between ports, so another thread can end
		 * a running scan early; ports seen so far stay in the list. Because reset clears the flag,
		 * a stop issued before a scan starts has no effect.
		 */
		public void stop() {
		    stopped = true;
		}

		private void reset() {
	    	devices = new Vector();
	    	stopped = false;
		}

		private void enumeratePorts() {
	    	java.util.Enumeration e = CommPortIdentifier.getPortIdentifiers();
            while (!stopped && e.hasMoreElements()) {
                CommPortIdentifier identifier = (CommPortIdentifier) e.nextElement();
                // Only serial ports become descriptors; ports of other types are skipped.
                if (identifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    DeviceDescriptor descriptor = new DeviceDescriptor(DEVICE_TYPE, identifier.getName());
                    devices.add(descriptor);
                    notifyDeviceFound(descriptor);
                }
            }
		}

		private void notifyKnownDevices() {
			Enumeration devs = devices.elements();
			while (devs.hasMoreElements()) {
				notifyDeviceFound((DeviceDescriptor) devs.nextElement());
			}
		}

		private void notifyDeviceFound(DeviceDescriptor descriptor) {
			listener.onDeviceFound(this, descriptor);
		}

		private void notifyDiscoveryCompleted() {
			listener.onDiscoveryCompleted(this, devices);
		}

	}
}
