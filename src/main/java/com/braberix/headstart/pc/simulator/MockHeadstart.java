/*
 * Simulates a payment terminal SDK entirely in memory, with no real device behind it.
 * MockHeadstart sets up two fixed discoveries, "BT" and "COM", each with preset device names. It
 * refuses to open a new MockConnection while one is still recorded as active. A connection must be
 * opened, then connected, before any financial call. Each financial call checks the amount and the
 * connection state, pushes a SimulationContext to the SimulationProvider, and asks it for a chain
 * of Simulation steps. doTransaction then walks that chain, sleeping and notifying listeners,
 * until a result step produces the FinancialTransactionResult. Cancelling clears
 * currentTransactionId, and disconnecting clears the outer activeConnection so that another
 * connection can be opened.
 */
package com.braberix.headstart.pc.simulator;

import com.braberix.headstart.api.ConnectionStateChangeListener;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.DeviceInformation;
import com.braberix.headstart.api.DeviceLogDownloadListener;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionCancelledException;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.Headstart;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.SignatureVerificationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.api.XMLCommandListener;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.eft.OperationStatus;
import com.braberix.headstart.spi.ISO4217CurrencyCodes;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class MockHeadstart implements Headstart {

	
	static final Logger logger = ApplicationLogger.getLogger("com.braberix.headstart.pc.simulator.MockHeadstart");

	/**
	 * Reported by getVersion as a constant, independent of the simulation provider.
	 */
	static final String VERSION = "2.0";
	/**
	 * The only protocol validateArguments accepts; getSupportedProtocols returns the same literal.
	 */
	static final String PROTOCOL_NAME = "EFT";
	/**
	 * Per-step sleep used by the default constructor, both for forced discovery and for each
	 * connection step.
	 */
	static final long DEFAULT_DELAY = 1000; // 1 second
	/**
	 * Indexed by the transaction type code passed to doTransaction: 0 initialization, 1 sale, 2
	 * sale void, 3 refund, 4 refund void, 5 start of day, 6 end of day, matching the calls below.
	 */
	static final String[] typeNames = {"Financial initialization", "Sale", "Sale void", "Refund", "Refund void", "Start of day", "End of day"};
	/**
	 * Indexed by a financial status code, so index 0 is blank; code 2 is the status forced when
	 * signature verification fails.
	 */
	static final String[] financialStatusNames = {"", "Approved", "Declined", "Processed", "Not processed"};
	/**
	 * Indexed by an operation status code, with indexes 0 and 1 blank; the signature failure path
	 * reads index 19 directly.
	 */
	static final String[] operationStatusNames = {"", "", "Invalid data", "Processing error", "Command is not allowed in current state", "Not initialized", "Connection timeout", "Connection error", "Error sending data", "Error receiving data", "No data available", "Transaction is not allowed", "Currency not supported", "Host is anavailable", "Card reader error", "Failed to read card data", "Inavlid card", "Timeout waiting for user input", "User cancelled the transaction", "Signature is not valid", "Shared Secret invalid"};
	/**
	 * Built once in the static block and wrapped unmodifiable; a code missing from it yields a
	 * null description in the DeviceState sent to listeners.
	 */
	private static final java.util.Map<Integer, String> DEVICE_STATE_DESCRIPTION;
	/**
	 * Keyed by device type and filled only in the constructor; it backs both the list of supported
	 * types and the check of device type and name on open.
	 */
	final Map<String, MockDiscovery> discoveries = new HashMap<String, MockDiscovery>();
	/**
	 * Set by openDeviceConnection and cleared only by MockConnection.disconnect, which writes this
	 * outer field; while non-null, further opens fail.
	 */
	MockConnection activeConnection = null;
	long simulatedDelayMs;
	SimulationProvider simulationSource;
	static {
		// Codes 33 and 34 deliberately share the same text.
		Map<Integer, String> map = new HashMap<Integer, String>();
		map.put(32, "Connecting to host");
		map.put(33, "Communicating with host");
		map.put(34, "Communicating with host");
		map.put(35, "Disconnecting from host");
		map.put(20, "Waiting for card");
		map.put(21, "Card detected");
		map.put(22, "Waiting for application selection");
		map.put(23, "Waiting for application confirmation");
		map.put(24, "Waiting for amount validation");
		map.put(25, "Waiting for PIN entry");
		map.put(26, "Manual card input");
		map.put(27, "Waiting for card removal");
		map.put(30, "Authenticating POS");
		map.put(31, "Waiting for signature");
		DEVICE_STATE_DESCRIPTION = Collections.unmodifiableMap(map);
	}

	/**
	 * Default Headstart device which simulates protocol exchange with remote device
	 */
	public MockHeadstart() {
		this(DEFAULT_DELAY, new Mped400SimulatorProvider());
	}

	/**
	 * Headstart device which simulates protocol exchange with remote device
	 */
	public MockHeadstart(long simulatedDelayMs, SimulationProvider simulationSource) {
		logger.log(Level.FINE, "Simulator started");
		this.simulatedDelayMs = simulatedDelayMs;
		this.simulationSource = simulationSource;
		// Passing the delay means a forced discovery sleeps once per device before reporting it.
		MockDiscovery discovery =
				new MockDiscovery("BT", simulatedDelayMs).addDeviceDescriptor("btspp://device1")
						.addDeviceDescriptor("btspp://device2");

		// Keyed by the discovery's own type, so the map key and getSupportedDeviceType always
		// agree.
		discoveries.put(discovery.getSupportedDeviceType(), discovery);
		discovery =
				new MockDiscovery("COM", simulatedDelayMs).addDeviceDescriptor("COM1").addDeviceDescriptor(
						"COM2").addDeviceDescriptor("COM11");
		discoveries.put(discovery.getSupportedDeviceType(), discovery);

	}
	

	/* (non-Javadoc)
	 * @see com.braberix.headstart.api.Headstart#getName()
	 */
	@Override
	public String getName() {
		// The name comes from the provider, so the default constructor reports the provider's name
		// rather than a fixed string.
		return simulationSource.name();
	}

	/* (non-Javadoc)
	 * @see com.braberix.headstart.api.Headstart#getVersion()
	 */
	@Override
	public String getVersion() {
		return VERSION;
	}

	/* (non-Javadoc)
	 * @see com.braberix.headstart.api.Headstart#getSupportedDeviceTypes()
	 */
	@Override
	public Vector<?> getSupportedDeviceTypes() throws HeadstartOperationException {
		Set<String> typesSet = discoveries.keySet();
		// Copying the key set into a new Vector keeps callers from changing the map through the
		// result; order follows HashMap iteration, not insertion.
		Vector<String> tmp = new Vector<String>(typesSet);
		return tmp;
	}

	/* (non-Javadoc)
	 * @see com.braberix.headstart.api.Headstart#getDeviceDiscovery(java.lang.String)
	 */
	@Override
	public HeadstartDeviceDiscovery getDeviceDiscovery(String deviceType) throws HeadstartOperationException {
		HeadstartDeviceDiscovery discovery = discoveries.get(deviceType);
		if (null != discovery) {
			return discovery;
		}
		// Reached for any unregistered type, including null, since no null key is ever stored.
		throw new HeadstartOperationException("Unsuported device type: " + deviceType);
	}

	/* (non-Javadoc)
	 * @see com.braberix.headstart.api.Headstart#getSupportedProtocols()
	 */
	@Override
	public Vector<?> getSupportedProtocols() throws HeadstartOperationException {
		Vector<String> tmp = new Vector<String>();
		tmp.add("EFT");
		return tmp;
	}

	/* (non-Javadoc)
	 * @see com.braberix.headstart.api.Headstart#openDeviceConnection(com.braberix.headstart.api.DeviceDescriptor, java.lang.String, byte[])
	 */
	@Override
	public HeadstartDeviceConnection openDeviceConnection(DeviceDescriptor deviceDescriptor, String protocolName,
			byte[] sharedSecret) throws HeadstartOperationException {
		// Splits the descriptor into type and name so both overloads share one validation path.
		return openDeviceConnection(deviceDescriptor.getType(), deviceDescriptor.getName(), protocolName, sharedSecret);
	}

	/* (non-Javadoc)
	 * @see com.braberix.headstart.api.Headstart#openDeviceConnection(java.lang.String, java.lang.String, java.lang.String, byte[])
	 */
	@Override
	public HeadstartDeviceConnection openDeviceConnection(String deviceType, String deviceName, String protocolName,
			byte[] sharedSecret) throws HeadstartOperationException {
		// Validation runs before anything is assigned, so a rejected open leaves activeConnection
		// unchanged.
		validateArguments(deviceType, deviceName, protocolName);
		// The constructor sets state 1 before any listener can be attached, so no state-change
		// notification fires here.
		activeConnection = new MockConnection(deviceType, deviceName, protocolName, simulatedDelayMs);
		return activeConnection;
	}
	

	/**
	 * Throws unchecked exceptions, not HeadstartOperationException. The active-connection check
	 * comes first: opening COM1 and then COM2 without a disconnect fails with
	 * IllegalStateException even though COM2 is valid.
	 */
	void validateArguments(String deviceType, String deviceName, String protocolName) {
		if (null != activeConnection) {
			throw new IllegalStateException("Connection is already active, close it before opening new one");
		}
		if (!PROTOCOL_NAME.equals(protocolName)) {
			throw new IllegalArgumentException("Unsupported protocol: " + protocolName);
		}
		MockDiscovery discovery = discoveries.get(deviceType);
		if (null == discovery) {
			throw new IllegalArgumentException("Unsupported type: " + deviceType);
		}
		// The name must match a registered descriptor exactly. For example, "COM11" passes while
		// "com1" or "COM3" is rejected, because String keys are compared case-sensitively.
		DeviceDescriptor descriptor = discovery.descriptors.get(deviceName);
		if (null == descriptor) {
			throw new IllegalArgumentException("Unsupported name: " + deviceName);
		}
	}

	/**
	 * Holds a fixed set of descriptors for one device type and replays them to a listener,
	 * optionally sleeping between devices.
	 */
	static class MockDiscovery implements HeadstartDeviceDiscovery {

		/**
		 * Shadows the outer one-second default, so the one-argument constructor produces a
		 * discovery that never sleeps.
		 */
		public static final long DEFAULT_DELAY = 0;

		final String type;
		final long delayMs;
		/**
		 * Keyed by device name, so adding a second descriptor with the same name replaces the
		 * first.
		 */
		final Map<String, DeviceDescriptor> descriptors = new HashMap<String, DeviceDescriptor>();
		/**
		 * Volatile because stop is not synchronized and may be called from another thread while
		 * discoverDevices holds the lock; the loop must see the change.
		 */
		volatile boolean inProgress = false;

		public MockDiscovery(String type) {
			this(type, DEFAULT_DELAY);
		}

		public MockDiscovery(String type, long delayMs) {
			this.type = type;
			this.delayMs = delayMs;
		}

		/* (non-Javadoc)
		 * @see com.braberix.headstart.api.HeadstartDeviceDiscovery#getSupportedDeviceType()
		 */
		@Override
		public String getSupportedDeviceType() {
			return type;
		}

		/* (non-Javadoc)
		 * @see com.braberix.headstart.api.HeadstartDeviceDiscovery#discoverDevices(com.braberix.headstart.api.DeviceDiscoveryListener, boolean)
		 */
		@Override
		public synchronized Vector<?> discoverDevices(DeviceDiscoveryListener listener, boolean force)
				throws HeadstartOperationException {
			// Callers on other threads block on the lock instead of reaching this check. It
			// catches a reentrant call on the same thread, such as a listener starting discovery
			// from inside onDeviceFound.
			if (inProgress) {
				throw new IllegalStateException("Discovery operation is already running");
			}
			inProgress = true;
			try {
				for (DeviceDescriptor descriptor : descriptors.values()) {
					// Without force, or with a zero delay, every descriptor is reported
					// immediately.
					if (delayMs > 0 && force) {
						Thread.sleep(delayMs);
					}
					logger.log(Level.FINE, "call onDeviceFound :" + descriptor);
					if (null != listener) {
						listener.onDeviceFound(this, descriptor);
					}
					// Break if stop() is called
					if (!inProgress) {
						break;
					}
				}
				Vector<?> result = new Vector<DeviceDescriptor>(descriptors.values());
				logger.log(Level.FINE, "call onDiscoveryCompleted, total devices found :" + result.size());
				if (null != listener) {
					listener.onDiscoveryCompleted(this, result);
				}
				return result;
			} catch (Throwable t) {
				throw new HeadstartOperationException("Error occurs during discovery of device type "
						+ getSupportedDeviceType(), t);
			} finally {
				// Runs on every exit, so a failed or stopped discovery never blocks the next call.
				stop();
			}
		}

		/* (non-Javadoc)
		 * @see com.braberix.headstart.api.HeadstartDeviceDiscovery#stop()
		 */
		@Override
		public void stop() {
			inProgress = false;
		}

		public MockDiscovery addDeviceDescriptor(String name) {
			// Uses this discovery's own type, so the type check in the other overload always
			// passes for this path.
			DeviceDescriptor newDescriptor = new DeviceDescriptor(getSupportedDeviceType(), name);
			return addDeviceDescriptor(newDescriptor);
		}

		public MockDiscovery addDeviceDescriptor(DeviceDescriptor newDescriptor) {
			// Rejects a descriptor of another type; for example, a "COM" descriptor cannot be
			// added to the BT discovery.
			if (!newDescriptor.typeIs(getSupportedDeviceType())) {
				throw new IllegalArgumentException("descriptor type: " + newDescriptor.getType()
						+ " does not match: " + getSupportedDeviceType());
			}
			descriptors.put(newDescriptor.getName(), newDescriptor);
			// Returning this allows the chained calls used in the MockHeadstart constructor.
			return this;
		}
	}

	


	/**
	 * An inner, non-static class, so it can read simulationSource and clear the outer
	 * activeConnection. The state codes it uses are: 1 set on creation, 2 while connecting, 3 once
	 * connected (the only state that allows operations), and 4 after disconnect.
	 */
	class MockConnection implements HeadstartDeviceConnection {

		final String deviceType;
		final String deviceName;
		final String protocolName;
		long delayMs;
		/**
		 * Non-null only while doTransaction runs; cancel and disconnect null it, and the
		 * transaction loop aborts at its next step.
		 */
		String currentTransactionId;
		int state;
		ConnectionStateChangeListener stateChangeListener;

		public MockConnection(String deviceType, String deviceName, String protocolName, long delayMs) {
			this.deviceType = deviceType;
			this.deviceName = deviceName;
			this.protocolName = protocolName;
			this.delayMs = delayMs;
			setState(1);
		}

		/**
		 * Notifies only when a listener is set and the value actually changes, so repeating the
		 * same state is silent.
		 */
		void setState(int newState) {
			int previous = state;
			this.state = newState;
			if (null != stateChangeListener && newState != previous) {
				stateChangeListener.stateChanged(this, newState, previous);
			}
		}


		@Override
		public void connect() throws HeadstartOperationException {
			logger.log(Level.FINE,"connect to device: DeviceDescriptor {type='"+deviceType+"', name='"+deviceName+"'}");
			setState(2);
			// If the sleep is interrupted, delayIfNeeded calls disconnect, which sets state 4; the
			// check below then turns that into a failed connect instead of reaching state 3.
			delayIfNeeded();
			if (4 == state) {
				throw new HeadstartOperationException("Connecting to remote device interrupted");
			}
			setState(3);
			logger.log(Level.FINE,"Connected to remote device");
		}

		@Override
		public void disconnect() {
			logger.log(Level.FINE,"Disconnecting from remote device");
			// Nulling the id makes a transaction running on another thread abort with a
			// cancellation at its next step.
			currentTransactionId = null;
			// Frees the outer slot so openDeviceConnection can create a new connection.
			activeConnection = null;
			setState(4);
		}

		@Override
		public int getState() {
			return state;
		}

		@Override
		public DeviceInformation getDeviceInformation() throws HeadstartOperationException {
			// Requires state 3 and waits one delay, then always returns the same fixed device
			// details.
			validateState();
			delayIfNeeded();
			// @formatter:off
			return new DeviceInformation(
					"BRABERIX", 
					"MPED400SIMULATOR", 
					"0000000000001", 
					"EFT CLIENT SIMULATOR", 
					"2.0", "1.0", "1.0", "1.0", 512, "Success");
					// @formatter:on
		}


		@Override
		public FinancialTransactionResult financialInitialization(DeviceStateListener stateListener)
				throws HeadstartOperationException {
			validateState();
			// Type 0 with no amount, currency or id; no context is set here, so the provider keeps
			// whatever context the previous sale or refund left.
			return doTransaction(0,
					simulationSource.simulate(0), null, 0, null, false, stateListener,
					null, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);

		}

		@Override
		public FinancialTransactionResult startDay(DeviceStateListener stateListener)
				throws HeadstartOperationException {
			validateState();
			return doTransaction(5, simulationSource.simulate(5), null, 0,
					null, false, stateListener, null, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
		}

		@Override
		public FinancialTransactionResult endDay(DeviceStateListener stateListener) throws HeadstartOperationException {
			validateState();
			return doTransaction(6, simulationSource.simulate(6), null, 0,
					null, false, stateListener, null, TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
		}

		@Override
		public FinancialTransactionResult sale(int amount, String currencyCode, boolean cardHolderPresent,
				DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler)
				throws HeadstartOperationException {
			// The amount is checked before the state, so a zero or negative amount fails with
			// HeadstartOperationException even on a disconnected connection.
			MockHeadstart.this.validate(amount);
			validateState();
			// The context must be set before simulate(1) is evaluated in the call below, so the
			// provider can shape the step chain from this amount and currency.
			setContext(amount, currencyCode);
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,"Starting SALE operation (amount:" + amount + ", currency:" + currencyCode
						+ ", card " + (cardHolderPresent ? "is present" : "is not present") + ")");
			}
			return doTransaction(1, simulationSource.simulate(1), null, amount,
					currencyCode, cardHolderPresent, stateListener, signatureVerifier, timeoutHandler);
		}

		@Override
		public FinancialTransactionResult sale(int amount, String currencyCode, boolean cardHolderPresent,
				String customerReference, String divideByMonths, DeviceStateListener stateListener,
				SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
			MockHeadstart.this.validate(amount);
			validateState();
			// The extended context also carries the customer reference and instalment count.
			setContext(amount, currencyCode, customerReference, divideByMonths);
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,"Starting SALE operation (amount:" + amount + ", currency:" + currencyCode
						+ ", customer reference:" + customerReference + ", number of payments:" + divideByMonths
						+ ", card " + (cardHolderPresent ? "is present" : "is not present") + ")");
			}
			// The eleven-argument overload forwards customerReference and divideByMonths into the
			// result.
			return doTransaction(1, simulationSource.simulate(1), null, amount,
					currencyCode, cardHolderPresent, stateListener, signatureVerifier, timeoutHandler,
					customerReference, divideByMonths);
		}

		@Override
		public FinancialTransactionResult saleVoid(String transactionId, int amount, String currencyCode,
				boolean cardHolderPresent, DeviceStateListener stateListener, SignatureVerifier signatureVerifier,
				TimeoutHandler timeoutHandler) throws HeadstartOperationException {
			MockHeadstart.this.validate(amount);
			validateState();
			// The transaction id being voided is not placed in the context; only amount and
			// currency are.
			setContext(amount, currencyCode);
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,"Starting SALE VOID operation ( transactionID:" + transactionId + ", amount:" + amount
						+ ", currency:" + currencyCode + ", card "
						+ (cardHolderPresent ? "is present" : "is not present") + ")");
			}
			// TODO validate transactionID before simulation
			return doTransaction(2, simulationSource.simulate(2), transactionId,
					amount, currencyCode, cardHolderPresent, stateListener, signatureVerifier, timeoutHandler);
		}

		@Override
		public FinancialTransactionResult refund(int amount, String currencyCode, boolean cardHolderPresent,
				DeviceStateListener stateListener, SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler)
				throws HeadstartOperationException {
			MockHeadstart.this.validate(amount);
			validateState();
			setContext(amount, currencyCode);
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,"Starting REFUND operation (amount:" + amount + ", currency:" + currencyCode + ", card "
						+ (cardHolderPresent ? "is present" : "is not present") + ")");
			}
			return doTransaction(3, simulationSource.simulate(3), null, amount,
					currencyCode, cardHolderPresent, stateListener, signatureVerifier, timeoutHandler);
		}

		
		@Override
		public FinancialTransactionResult refund(int amount, String currencyCode, boolean cardHolderPresent,
				String customerReference, DeviceStateListener stateListener,
				SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
			MockHeadstart.this.validate(amount);
			validateState();
			// An empty instalment count is passed because a refund has none.
			setContext(amount, currencyCode, customerReference, "");
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,"Starting REFUND operation (amount:" + amount + ", currency:" + currencyCode + ", customer reference:" 
						+ customerReference + ", card "
						+ (cardHolderPresent ? "is present" : "is not present") + ")");
			}
			// This overload fills divideByMonths with an empty string before delegating.
			return doTransaction(3, simulationSource.simulate(3), null,
					amount, currencyCode, cardHolderPresent, stateListener, signatureVerifier,
					timeoutHandler, customerReference);
		}
		
		
		@Override
		public FinancialTransactionResult refundVoid(String transactionId, int amount, String currencyCode,
				boolean cardHolderPresent, DeviceStateListener stateListener, SignatureVerifier signatureVerifier,
				TimeoutHandler timeoutHandler) throws HeadstartOperationException {
			MockHeadstart.this.validate(amount);
			validateState();
			setContext(amount, currencyCode);
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,"Starting REFUND VOID operation ( transactionID:" + transactionId + ", amount:" + amount
						+ ", currency:" + currencyCode + ", card "
						+ (cardHolderPresent ? "is present" : "is not present") + ")");
			}
			// TODO validate transactionID before simulation
			return doTransaction(4, simulationSource.simulate(4),
					transactionId, amount, currencyCode, cardHolderPresent, stateListener, signatureVerifier,
					timeoutHandler);
		}

		

		@Override
		public void cancelCurrentFinancialTransaction() throws HeadstartOperationException {
			// Only clears the id; a running doTransaction notices it after finishing its current
			// delay, so cancellation can take up to one delay. With no transaction running,
			// nothing beyond the log happens.
			validateState();
			logger.log(Level.FINE,"Cancelling current operation");
			currentTransactionId = null;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("MockConnection [deviceType=");
			builder.append(deviceType);
			builder.append(", deviceName=");
			builder.append(deviceName);
			builder.append(", protocolName=");
			builder.append(protocolName);
			builder.append("]");
			return builder.toString();
		}

		void validateState() {
			if (state != 3) {
				// Unchecked, so operations called before connect or after disconnect fail with
				// IllegalStateException rather than HeadstartOperationException.
				throw new IllegalStateException("Connection " + toString() + "must be in connected state");
			}
		}

		/**
		 * A zero or negative delay skips sleeping entirely; an interrupted sleep is treated as a
		 * disconnect request.
		 */
		void delayIfNeeded() {
			if (delayMs > 0) {
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
					disconnect();
				}
			}
		}

		/**
		 * Fills in an empty instalment count for callers that only have a customer reference.
		 */
		FinancialTransactionResult doTransaction(int transactionType, Simulation simulation, String transactionId,
				int amount, String currencyCode, boolean cardHolderPresent, DeviceStateListener stateListener,
				SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler, String customerReference) 
						throws HeadstartOperationException {
			return doTransaction(transactionType, simulation, transactionId, amount, currencyCode, cardHolderPresent, 
					stateListener, signatureVerifier, timeoutHandler, customerReference, "");
		}
		
		/**
		 * Fills both optional references with empty strings.
		 */
		FinancialTransactionResult doTransaction(int transactionType, Simulation simulation, String transactionId,
				int amount, String currencyCode, boolean cardHolderPresent, DeviceStateListener stateListener,
				SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
			return doTransaction(transactionType, simulation, transactionId, amount, currencyCode, cardHolderPresent, 
					stateListener, signatureVerifier, timeoutHandler, "", "");
		}

		/**
		 * Walks the simulation chain one step at a time, each preceded by a delay. A result step
		 * ends with a result. A failed signature verification ends with a declined result. An
		 * exception step ends by throwing. Status and delay steps just continue to the next step.
		 */
		FinancialTransactionResult doTransaction(int transactionType, Simulation simulation, String transactionId,
				int amount, String currencyCode, boolean cardHolderPresent, DeviceStateListener stateListener,
				SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler,
				String customerReference, String divideByMonths) throws HeadstartOperationException {
			try {
				Simulation current = simulation;
				// A fresh id is generated for each transaction; it serves both as the cancellation
				// flag and as the id printed on receipts.
				currentTransactionId = TransactionIdGenerator.nextId();
				// One timestamp is shared by every receipt and by the result time, so all of them
				// agree.
				Date timestamp = new Date();
				while (null != current) {
					// Delay for normal operations, interruptible by disconnect request
					delayIfNeeded();
					// A null id here means cancel or disconnect ran during the delay; the listener
					// gets the same exception instance that is thrown.
					if (null == currentTransactionId) {
						// Transaction was cancelled
						FinancialTransactionCancelledException ex = new FinancialTransactionCancelledException();
						if (null != stateListener) {
							stateListener.onTransactionError(this, ex);
						}
						throw ex;
					}
					if (current instanceof FinancialResultSimulation) {
						FinancialResultSimulation resultSim = (FinancialResultSimulation) current;
						String receipt = "";
						// The amount is in minor units. For example, 1205 yields "12" and "05",
						// and 1250 yields "12" and "50". The timestamp is passed twice because %tD
						// and %tT each consume one argument.
						receipt = String.format(RECEIPT_TEMPLATE, 
							currentTransactionId,
							typeNames[transactionType], 
							financialStatusNames[resultSim.financialStatus()], 
							timestamp, 
							timestamp,
							Integer.toString(amount / 100),
							amount % 100 < 10 ? "0"+Integer.toString(amount % 100) : Integer.toString(amount % 100),
							ISO4217CurrencyCodes.code2Abbr(currencyCode)
							);
						// Apart from the simulated statuses, amount, currency and id, the fields
						// are fixed sample values. An error description is filled only when the
						// operation succeeded and the financial status is 2.
						FinancialTransactionResult result = new FinancialTransactionResult(1,
								resultSim.financialStatus(), amount, currentTransactionId, receipt, receipt,
								operationStatusNames[resultSim.operationStatus()], typeNames[transactionType],
								financialStatusNames[resultSim.financialStatus()],
								amount, 4, 2, amount,
								currencyCode, currentTransactionId, Long.toString(timestamp.getTime()), "063463", "PIN", "ICC",
								"VISA CREDIT",
								OperationStatus.success(resultSim.operationStatus) && resultSim.financialStatus == 2 ? "Error description will be here"
										: "", customerReference, divideByMonths);
						// Currency and type are assigned on the fields directly after
						// construction.
						result.currency = currencyCode;
						result.type = transactionType;
						logger.log(Level.FINE,"Current financial transaction completed");
						if (null != stateListener) {
							stateListener.onTransactionCompleted(this, result);
						}
						return result;
					} else if (current instanceof SignatureVerificationSimulation && null != signatureVerifier) {
						String receipt =
								String.format(SIGNATURE_TEMPLATE, 
										currentTransactionId, 
										typeNames[transactionType], 
										timestamp,
										timestamp, 
										Integer.toString(amount / 100),
										amount % 100 < 10 ? "0"+Integer.toString(amount % 100) : Integer.toString(amount % 100),
										ISO4217CurrencyCodes.code2Abbr(currencyCode));
						try {
							signatureVerifier.verifySignature(this, receipt);
						} catch (SignatureVerificationException e) {
							logger.log(Level.FINE,"Financial transaction state changed: 19");
							if (null != stateListener) {
								// Code 19 is sent with an empty description and cancel not allowed
								// before the declined result is built.
								stateListener.onDeviceState(this, new DeviceState(19, "", false));
							}
							// Signature invalid
							FinancialTransactionResult result = new FinancialTransactionResult(1,
									2, amount, currentTransactionId, receipt, receipt,
									operationStatusNames[19], typeNames[transactionType],
									financialStatusNames[2],
									amount, 4, 2, amount,
									currencyCode, currentTransactionId, Long.toString(timestamp.getTime()), "063463", "PIN", "ICC",
									"VISA CREDIT", "", 
									customerReference, divideByMonths);
							result.currency = currencyCode;
							result.type = transactionType;
							logger.log(Level.FINE,"Current financial transaction completed");
							if (null != stateListener) {
								stateListener.onTransactionCompleted(this, result);
							}
							return result;
						}
					} else if (current instanceof DeviceStatusSimulation && null != stateListener) {
						// Status steps are only reported when a listener exists; without one they
						// just consume a delay.
						DeviceStatusSimulation statusSim = (DeviceStatusSimulation) current;
						// Notify listener if necessary
						logger.log(Level.FINE,"Financial transaction state changed: " + statusSim.code());
						if (null != stateListener) {
							// The description comes from DEVICE_STATE_DESCRIPTION, so an unmapped
							// code sends a null description.
							stateListener.onDeviceState(this, new DeviceState(statusSim.code(), DEVICE_STATE_DESCRIPTION
									.get(statusSim.code()), statusSim.cancelAllowed));
						}
					} else if (current instanceof ExceptionSimulation) {
						ExceptionSimulation xSim = (ExceptionSimulation) current;
						try {
							// Only a HeadstartOperationException is reported to the listener
							// before being rethrown; if fire returns normally, the loop continues.
							xSim.fire();
						} catch (HeadstartOperationException x) {
							if (null != stateListener) {
								stateListener.onTransactionError(this, x);
							}
							throw x;
						}

					} else if (current instanceof DelaySimulation) {
						DelaySimulation dSim = (DelaySimulation) current;
						// An extra pause on top of the per-step delay that came before it.
						dSim.sleep();
					}
					current = current.next();
				}
				// Reached when the chain ends without a result step, including when the provider
				// returned a null chain.
				throw new IllegalStateException("Simulation sequence does not contain result");
			} finally {
				// Runs on every exit, so a later cancel finds no id and cannot affect the next
				// transaction.
				currentTransactionId = null;
			}
		}

		@Override
		public ConnectionStateChangeListener setStateChangeListener(ConnectionStateChangeListener newListener) {
			ConnectionStateChangeListener oldListener = stateChangeListener;
			stateChangeListener = newListener;
			// Returning the previous listener lets a caller restore it afterwards.
			return oldListener;
		}
		
		/**
		 * Set simulation context
		 * @param amount
		 * @param currency
		 */
		private void setContext(int amount, String currency) {
			// Each call builds a new context that replaces the provider's previous one entirely;
			// unset fields are not carried over.
			SimulationContext ctx = new SimulationContext();
			ctx.setAmount(amount); 
			ctx.setCurrency(currency); 
			simulationSource.setSimulationContext(ctx);
			
		}
		
		/**
		 * Set simulation context
		 * @param amount
		 * @param currency
		 * @param customerReference
		 * @param divideByMonths
		 */
		private void setContext(int amount, String currency, String customerReference, String divideByMonths) {
			SimulationContext ctx = new SimulationContext();
			ctx.setAmount(amount);
			ctx.setCurrency(currency);
			ctx.setCustomerReference(customerReference);
			ctx.setDivideByMonths(divideByMonths); 
			simulationSource.setSimulationContext(ctx);
			
		}

		@Override
		public void downloadDeviceLog(DeviceLogDownloadListener listener) {
			logger.log(Level.FINE,"Starting device log download...");
			// Reports progress 1, sleeps a fixed three seconds without checking state, then
			// reports 2; an interruption is ignored and the download still completes. The listener
			// must not be null.
			listener.onDownloadProgress(1);
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ignore) {
			}
			listener.onDownloadProgress(2);
			logger.log(Level.FINE,"Device log downloaded");
			
		}

		@Override
		public XMLCommandResult getStatus(XMLCommandListener xmlCommandListener)
				throws HeadstartOperationException {
			return null;
		}

		@Override
		public XMLCommandResult getBluetoothName(XMLCommandListener xmlCommandListener)
				throws HeadstartOperationException {
			return null;
		}

		@Override
		public XMLCommandResult setBluetoothName(String value, XMLCommandListener xmlCommandListener)
				throws HeadstartOperationException {
			return null;
		}

		@Override
		public XMLCommandResult setSystemTimeout(String value, XMLCommandListener xmlCommandListener)
				throws HeadstartOperationException {
			return null;
		}

		@Override
		public XMLCommandResult setScreenTimeout(String value, XMLCommandListener xmlCommandListener)
				throws HeadstartOperationException {
			return null;
		}

		@Override
		public XMLCommandResult setSignatureTimeout(String value, XMLCommandListener xmlCommandListener)
				throws HeadstartOperationException {
			return null;
		}

		@Override
		public XMLCommandResult setOperatingMode(String value, XMLCommandListener xmlCommandListener)
				throws HeadstartOperationException {
			return null;
		}

		@Override
		public XMLCommandResult setLanguage(String value, XMLCommandListener xmlCommandListener)
				throws HeadstartOperationException {
			return null;
		}

	}
	
	/**
	 * Amounts are in minor units and must be at least 1; zero is rejected along with negatives.
	 */
	private void validate(int amount) throws HeadstartOperationException {
		if(amount <= 0){
			throw new HeadstartOperationException("Invalid amount");
		}
	}

	/**
	 * Eight format arguments, in order: id, type name, status name, date, time, whole units,
	 * two-digit fraction, currency abbreviation. {COPY_RECEIPT} is not a format specifier, so
	 * String.format leaves it as literal text.
	 */
	static final String RECEIPT_TEMPLATE =
			// @formatter:off
			"<p>{COPY_RECEIPT}<p>"
			+"<p>Financial transaction #<b>%s</b></p>"
			+"<p>Type: <b>%s</b></p>"
			+"<p>Status: <b>%s</b></p>"
			+"<p>Time: <b>%tD %tT</b></p>"
			+"<p>Amount: <b>%s.%s %s</b></p>"
			+"<p>Card number: <b>**** **** **** ****</b></p>"; // @formatter:on

	/**
	 * Seven format arguments, like the receipt template but without the status; its order must
	 * stay in step with the signature branch of doTransaction.
	 */
	static final String SIGNATURE_TEMPLATE =
			// @formatter:off
			"<p>{COPY_RECEIPT}<p>"
			+"<p>Financial transaction #<b>%s</b></p>"
			+"<p>Type: <b>%s</b></p>"
			+"<p>Time: <b>%tD %tT</b></p>"
			+"<p>Amount: <b>%s.%s %s</b></p>"
			+"<p>Card number: <b>**** **** **** ****</b></p>"
			+"<p>Please sign: ___________________</p>"; // @formatter:on
}
