/*
 * Builds connections that speak one device protocol, registered under the name "EFT". Each shorter
 * constructor fills in defaults and delegates to the full one. The full constructor rejects null
 * collaborators and any limit or timeout that is not above zero. openDeviceConnection wraps the
 * given shared secret in a new processor and passes it, with the connector, both codecs and all
 * six limits, to a fresh Mped400Connection. All connections from one instance therefore share the
 * same connector and codec objects.
 */
package com.braberix.headstart.spi.pc.mped400;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.heft.Mped400Connection;
import com.braberix.headstart.heft.frames.FrameCodec;
import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.HeadstartProtocol;
import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.headstart.spi.secret.SharedSecretProcessorImpl;
import com.braberix.headstart.spi.pc.PcBureauConnector;
import com.braberix.util.Assert;
import com.braberix.util.io.DataCodec;

public class Mped400 implements HeadstartProtocol {
	/**
	 * Defaults used by the shorter constructors; the timeouts are written as a count times 1000,
	 * giving ACK 20000, command 15000, financial 45000 and polling 1000, in whatever unit
	 * Mped400Connection reads them.
	 */
	private static final int DEFAULT_MAX_DATA_LENGTH = 1024;
	private static final int DEFAULT_MAX_WRITE_ATTEMPTS = 3;
	private static final long DEFAULT_ACK_TIMEOUT = 20 * 1000;
	private static final long DEFAULT_COMMAND_TIMEOUT = 15 * 1000;
	private static final long DEFAULT_STATE_POLLING_INTERVAL = 1000;
	private static final long DEFAULT_FINANCIAL_TIMEOUT = 45 * 1000;

	public static final String DEVICE_TYPE = "EFT";

	private final BureauConnector connector;
	/**
	 * Not final: every openDeviceConnection call replaces it, so it holds only the processor of
	 * the most recent connection.
	 */
	private SharedSecretProcessor sharedSecretProcessor;
	private final DataCodec messageCodec;
	private final DataCodec frameCodec;

	private final int maxDataLength;
	private final int maxWriteAttempts;
	private final long ackTimeout;
	private final long commandTimeout;
	private final long financialTimeout;
	private final long statePollingInterval;

	public Mped400(BureauConnector connector, DataCodec messageCodec, DataCodec frameCodec, int maxDataLength, int maxWriteAttempts, long ackTimeout, long commandTimeout, long financialTimeout, long statePollingInterval) {
		Assert.notNull(connector);
		this.connector = connector;
		Assert.notNull(messageCodec);
		this.messageCodec = messageCodec;
		Assert.notNull(frameCodec);
		this.frameCodec = frameCodec;

		// Each value must be strictly positive; a zero or negative write attempt count, timeout,
		// interval or data length fails here before the instance is built.
		Assert.greater(maxWriteAttempts, 0, "Illegal max write attempts value.");
		this.maxWriteAttempts = maxWriteAttempts;
		Assert.greater(ackTimeout, 0, "Illegal ACK timeout value.");
		this.ackTimeout = ackTimeout;
		Assert.greater(commandTimeout, 0, "Illegal command timeout value.");
		this.commandTimeout = commandTimeout;
		Assert.greater(financialTimeout, 0, "Illegal financial timeout value.");
		this.financialTimeout = financialTimeout;
		Assert.greater(statePollingInterval, 0, "Illegal state polling interval value.");
		this.statePollingInterval = statePollingInterval;
		Assert.greater(maxDataLength, 0, "Illegal max data length value.");
		this.maxDataLength = maxDataLength;
	}

	public Mped400(BureauConnector connector, DataCodec messageCodec, DataCodec frameCodec) {
		this(connector, messageCodec, frameCodec, DEFAULT_MAX_DATA_LENGTH, DEFAULT_MAX_WRITE_ATTEMPTS, DEFAULT_ACK_TIMEOUT, DEFAULT_COMMAND_TIMEOUT, DEFAULT_FINANCIAL_TIMEOUT, DEFAULT_STATE_POLLING_INTERVAL);
	}

	public Mped400(BureauConnector connector) {
		this(connector, new MessageCodec(), new FrameCodec());
	}

	/**
	 * The no-argument form connects through a PcBureauConnector and uses every default.
	 */
	public Mped400() {
		this(new PcBureauConnector());
	}

	public String getName() {
		return DEVICE_TYPE;
	}

	public HeadstartDeviceConnection openDeviceConnection(DeviceManager deviceManager, DeviceDescriptor deviceDescriptor, byte[] sharedSecret) {
		// A processor is built from the given secret on each call, so connections opened with
		// different secrets do not share one.
		sharedSecretProcessor = new SharedSecretProcessorImpl(sharedSecret);
		Assert.notNull(sharedSecretProcessor);
		return new Mped400Connection(deviceManager, deviceDescriptor, connector, sharedSecretProcessor, messageCodec, frameCodec, maxDataLength, maxWriteAttempts, ackTimeout, commandTimeout, financialTimeout, statePollingInterval);
	}
}
