/*
 * Drives one payment terminal over a message channel. connect opens a raw link through the device
 * manager and wraps it in a MessageChannel. It then handshakes to obtain the device information
 * and shrinks the channel buffer to fit. Financial operations require state 3, may first configure
 * device-side logging, and hand a request to a fresh TransactionProcessor; the response is
 * checked, stamped with a type code and reported to the caller's listener. XML commands take a
 * shorter path of one request and one response on the channel. An integer state records the
 * connection lifecycle and is published to an optional listener on each change, and a
 * ConnectionException seen by translateException closes the channel and moves the state to 4.
 */
package com.braberix.headstart.heft;

import com.braberix.headstart.api.ConnectionStateChangeListener;
import com.braberix.headstart.api.DeviceConnectionException;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceException;
import com.braberix.headstart.api.DeviceInformation;
import com.braberix.headstart.api.DeviceLogDownloadListener;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.api.XMLCommandListener;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.eft.OperationStatus;
import com.braberix.headstart.heft.messages.DeviceLogResponse;
import com.braberix.headstart.heft.messages.EnableDeviceLogRequest;
import com.braberix.headstart.heft.messages.EnableDeviceLogResponse;
import com.braberix.headstart.heft.messages.EndDayRequest;
import com.braberix.headstart.heft.messages.GetDeviceLogRequest;
import com.braberix.headstart.heft.messages.HandshakeRequest;
import com.braberix.headstart.heft.messages.HandshakeResponse;
import com.braberix.headstart.heft.messages.InitializeRequest;
import com.braberix.headstart.heft.messages.RefundRequest;
import com.braberix.headstart.heft.messages.RefundVoidRequest;
import com.braberix.headstart.heft.messages.SaleRequest;
import com.braberix.headstart.heft.messages.SaleVoidRequest;
import com.braberix.headstart.heft.messages.SetLogLevelRequest;
import com.braberix.headstart.heft.messages.SetLogLevelResponse;
import com.braberix.headstart.heft.messages.StartDayRequest;
import com.braberix.headstart.heft.messages.TransactionRequest;
import com.braberix.headstart.heft.messages.TransactionResponse;
import com.braberix.headstart.heft.messages.XmlCommandRequest;
import com.braberix.headstart.heft.messages.XmlCommandResponse;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.ISO4217CurrencyCodes;
import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.Assert;
import com.braberix.util.io.DataCodec;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Implements HeadstartDeviceConnection for a single device descriptor; each connect call replaces
 * the channel with a new one.
 */
public class Mped400Connection implements HeadstartDeviceConnection {
    /**
     * Logger name for text pulled from the device itself, kept apart from this class's own logger
     * so the two can be enabled and filtered separately.
     */
    private static final String logPackage = "com.braberix.headstart.heft.mped";

    /**
     * Pairs a host log level with the numeric level sent to the device. For example, a
     * deviceLogger open to FINER but not FINEST selects finerLevel and sends 2.
     */
    private static final LogLevel infoLevel = new LogLevel(Level.INFO, 1);
    private static final LogLevel finerLevel = new LogLevel(Level.FINER, 2);
    private static final LogLevel finestLevel = new LogLevel(Level.FINEST, 3);
    private static final Logger logger = ApplicationLogger.getLogger(
            "com.braberix.headstart.heft.Mped400Connection");
    private static final Logger deviceLogger = ApplicationLogger.getLogger(logPackage);

    /**
     * Subtracted from the buffer size reported by the device before it is applied to the channel.
     */
    private static final int bufferOverhead = 18;

    private final DeviceManager deviceManager;
    private final DeviceDescriptor deviceDescriptor;
    private final BureauConnector bureauConnector;
    private final SharedSecretProcessor sharedSecretProcessor;
    private final DataCodec sendCodec;
    private final DataCodec receiveCodec;
    /**
     * Retry counts and the two channel timeouts are passed unchanged to MessageChannel on each
     * connect; the constructor checks only the timeouts, which must be positive.
     */
    private final int ackTimeoutRetries;
    private final int commandRetries;
    private final long ackTimeout;
    private final long commandTimeout;
    /**
     * transactionTimeout and statePollingInterval are not used by the channel; each
     * TransactionProcessor receives them.
     */
    private final long transactionTimeout;
    private final long statePollingInterval;
    /**
     * Created by connect while holding this object's lock and reused by every later request; null
     * until the first connect.
     */
    private MessageChannel channel;
    /**
     * Filled in by handshake; applyBufferSize reads its bufferSize, so it must be set before that
     * call.
     */
    private DeviceInformation deviceInformation;
    /**
     * Volatile so that cancelCurrentFinancialTransaction, possibly called from another thread,
     * sees the processor runTransaction created last; it is not cleared when a transaction ends.
     */
    private volatile TransactionProcessor transactionProcessor;
    /**
     * Lifecycle code: 1 after construction, 2 while connect runs, 3 once connected, 4 after
     * disconnect or failure; only 3 passes checkConnected.
     */
    private volatile int state;
    /**
     * Level chosen by the last setDeviceLogLevel call; downloadDeviceLog logs device text at its
     * host level, so before any transaction this stays infoLevel.
     */
    private Mped400Connection.LogLevel logLevel = infoLevel;
    /**
     * Listeners are plain fields set through setters, and each setter returns the listener it
     * replaces.
     */
    private ConnectionStateChangeListener stateChangeListener;
    private DeviceLogDownloadListener deviceLogListener;
    private XMLCommandListener xmlCommandListener;

    /**
     * Rejects null collaborators and non-positive timeouts through Assert; the retry counts are
     * stored without any check.
     */
    public Mped400Connection(final DeviceManager deviceManager, final DeviceDescriptor deviceDescriptor,
                             final BureauConnector bureauConnector, final SharedSecretProcessor sharedSecretProcessor,
                             final DataCodec sendCodec, final DataCodec receiveCodec, final int ackTimeoutRetries,
                             final int commandRetries, final long ackTimeout, final long commandTimeout,
                             final long transactionTimeout, final long statePollingInterval) {
        Assert.notNull(deviceManager);
        this.deviceManager = deviceManager;
        Assert.notNull(deviceDescriptor);
        this.deviceDescriptor = deviceDescriptor;
        Assert.notNull(bureauConnector);
        this.bureauConnector = bureauConnector;
        Assert.notNull(sharedSecretProcessor);
        this.sharedSecretProcessor = sharedSecretProcessor;
        Assert.notNull(sendCodec);
        this.sendCodec = sendCodec;
        Assert.notNull(receiveCodec);
        this.receiveCodec = receiveCodec;
        this.ackTimeoutRetries = ackTimeoutRetries;
        this.commandRetries = commandRetries;
        Assert.greater(ackTimeout, 0L, "Illegal ACK timeout value.");
        this.ackTimeout = ackTimeout;
        Assert.greater(commandTimeout, 0L, "Illegal command timeout value.");
        this.commandTimeout = commandTimeout;
        Assert.greater(transactionTimeout, 0L, "Illegal timeout value.");
        this.transactionTimeout = transactionTimeout;
        Assert.greater(statePollingInterval, 0L, "Illegal state polling interval value.");
        this.statePollingInterval = statePollingInterval;
        // No listener can be registered until construction ends, so the change from the default 0
        // to 1 notifies nobody.
        setState(1);
    }

    /**
     * Sets state 2, then opens the link and channel, handshakes and sizes the buffer before
     * reaching state 3. Any failure closes the raw link, sets state 4 and is rethrown as a
     * HeadstartOperationException.
     */
    public void connect() throws HeadstartOperationException {
        setState(2);
        SyncRawConnection connection = null;
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Connecting to remote device ...");
        }
        try {
            // Only the creation of the link and channel holds the lock; the handshake and buffer
            // sizing run outside it.
            synchronized (this) {
                connection = deviceManager.connect(deviceDescriptor);
                channel = new MessageChannel(connection, sendCodec, receiveCodec, ackTimeoutRetries, commandRetries,
                        ackTimeout, commandTimeout);
            }
            // Order matters: handshake stores deviceInformation, and applyBufferSize reads it
            // next.
            handshake();
            applyBufferSize();
            setState(3);
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Connected to remote device");
            }
        } catch (final Exception e) {
            // Closes the raw link directly because the channel may not exist yet; if
            // deviceManager.connect itself threw, connection is still null and nothing is closed.
            closeConnection(connection);
            // Set before translateException, so that method's own setState(4) for a
            // ConnectionException finds no change and the listener hears about state 4 only once.
            setState(4);
            throw translateException(e);
        }
    }

    /**
     * Shares this object's lock with the channel creation in connect, so it closes either the
     * previous channel or the fully built new one. State becomes 4 even if connect never ran.
     */
    public synchronized void disconnect() {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Disconnecting from remote device... ");
        }
        if (null != channel) {
            channel.close();
        }
        setState(4);
    }

    /**
     * Example: a device reporting a buffer size of 256 leaves 238 for the channel after the
     * 18-byte overhead.
     */
    private void applyBufferSize() {
        channel.setBufferSize(deviceInformation.bufferSize - bufferOverhead);
    }

    private void closeConnection(SyncRawConnection connection) {
        if (null != connection) {
            connection.close();
        }
    }

    /**
     * Returns the previous state and calls the listener with the new value, then the old one, only
     * when the value actually changes; setting 4 twice in a row produces one notification.
     */
    protected int setState(int inState) {
        int previous = state;
        if (inState != previous) {
            state = inState;
            if (null != stateChangeListener) {
                stateChangeListener.stateChanged(this, inState, previous);
            }
        }
        return previous;
    }

    public int getState() {
        return state;
    }

    /**
     * Guards each financial operation and XML command; any state other than 3, including 2 while
     * connect is still running, raises DeviceConnectionException.
     */
    private void checkConnected() throws DeviceConnectionException {
        if (getState() != 3) {
            throw new DeviceConnectionException("Device not connected.");
        }
    }

    /**
     * Null until a handshake has succeeded; disconnect does not clear it.
     */
    public DeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    /**
     * Sends the host's current time, fails if OperationStatus reports the status code as a
     * failure, and only then keeps the returned device information.
     */
    private void handshake() throws HeadstartOperationException {
        try {
            HandshakeResponse response = (HandshakeResponse) channel.sendRequest(new HandshakeRequest(new Date()));
            checkStatus(response.statusCode);
            deviceInformation = response.deviceInformation;
        } catch (final Exception e) {
            // A ConnectionException here already closes the channel and sets state 4 before
            // connect's own catch runs.
            throw translateException(e);
        }
    }

    /**
     * Initialization, start-day and end-day carry no currency and use the null verifier, null
     * shared-secret processor and default timeout handler instead of the injected
     * sharedSecretProcessor; their type codes are 0, 5 and 6.
     */
    public FinancialTransactionResult financialInitialization(DeviceStateListener listener)
            throws HeadstartOperationException {
        checkConnected();
        return runTransaction(0, null, new InitializeRequest(), listener,
                SignatureVerifier.NULL_VERIFIER, SharedSecretProcessor.NULL_PROCESSOR,
                TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
    }

    public FinancialTransactionResult startDay(DeviceStateListener listener) throws HeadstartOperationException {
        checkConnected();
        return runTransaction(5, null, new StartDayRequest(), listener,
                SignatureVerifier.NULL_VERIFIER, SharedSecretProcessor.NULL_PROCESSOR,
                TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
    }

    public FinancialTransactionResult endDay(DeviceStateListener listener) throws HeadstartOperationException {
        checkConnected();
        return runTransaction(6, null, new EndDayRequest(), listener,
                SignatureVerifier.NULL_VERIFIER, SharedSecretProcessor.NULL_PROCESSOR,
                TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
    }

    /**
     * Convenience form without customer reference or monthly split; both are passed on as null.
     */
    public FinancialTransactionResult sale(final int amount, final String currency, final boolean cardPresent,
                                           final DeviceStateListener listener, final SignatureVerifier verifier,
                                           final TimeoutHandler timeoutHandler) throws HeadstartOperationException {
        return sale(amount, currency, cardPresent, null, null, listener, verifier, timeoutHandler);
    }

    public FinancialTransactionResult sale(final int amount, final String currency, final boolean cardPresent,
                                           final String customerReference, final String divideByMonths,
                                           final DeviceStateListener listener, final SignatureVerifier verifier,
                                           final TimeoutHandler timeoutHandler) throws HeadstartOperationException {

        // The amount is validated before the connection check, so a zero or negative amount fails
        // with "Invalid amount" even when disconnected.
        checkAmount(amount);
        if (logger.isLoggable(Level.INFO)) {
            // Null or empty optional fields appear as N/A in this log line.
            logger.log(Level.INFO, "Starting SALE operation (amount:" + amount + ", currency:" + currency +
                    ", card " + (cardPresent ? "is present" : "is not present") + ", customerReference: " +
                    ((customerReference != null && !customerReference.isEmpty()) ? customerReference : "N/A") +
                    ", divideByMonths: " +
                    ((divideByMonths != null && !divideByMonths.isEmpty()) ? divideByMonths : "N/A") + ")");
        }
        checkConnected();
        // Type code 1 is stamped on the result; the request carries the numeric currency, while
        // the result keeps the currency string as the caller passed it.
        return runTransaction(1, currency, new SaleRequest(toNumericCurrency(currency), amount,
                        cardPresent, customerReference, divideByMonths),
                listener, verifier, sharedSecretProcessor, timeoutHandler);
    }

    public FinancialTransactionResult saleVoid(final String transactionId, final int amount, final String currency,
                                               final boolean cardPresent, final DeviceStateListener listener,
                                               final SignatureVerifier verifier, final TimeoutHandler timeoutHandler)
            throws HeadstartOperationException {

        checkAmount(amount);
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Starting SALE VOID operation ( transactionID:" + transactionId + ", amount:" + amount
                    + ", currency:" + currency + ", card " + (cardPresent ? "is present" : "is not present") + ")");
        }
        checkConnected();
        // Type code 2 marks the result as a sale void; transactionId, amount and the card flag go
        // into the request unchanged.
        return runTransaction(2, currency, new SaleVoidRequest(toNumericCurrency(currency),
                        amount, cardPresent, transactionId),
                listener, verifier, sharedSecretProcessor, timeoutHandler);
    }

    /**
     * Delegates with a null customer reference.
     */
    public FinancialTransactionResult refund(final int amount, final String currency, final boolean cardPresent,
                                             final DeviceStateListener listener, final SignatureVerifier verifier,
                                             final TimeoutHandler timeoutHandler) throws HeadstartOperationException {

        return refund(amount, currency, cardPresent, null, listener, verifier, timeoutHandler);
    }

    public FinancialTransactionResult refund(final int amount, final String currency, final boolean cardPresent,
                                             final String customerReference, final DeviceStateListener listener,
                                             final SignatureVerifier verifier, final TimeoutHandler timeoutHandler)
            throws HeadstartOperationException {

        checkAmount(amount);
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Starting REFUND operation (amount:" + amount + ", currency:" + currency +
                    ", card " + (cardPresent ? "is present" : "is not present") + ", customerReference: " +
                    ((customerReference != null && !customerReference.isEmpty()) ? customerReference : "N/A") + ")");
        }
        checkConnected();
        // Refund uses type code 3 and, like a sale, the injected shared-secret processor.
        return runTransaction(3, currency, new RefundRequest(toNumericCurrency(currency),
                        amount, cardPresent, customerReference),
                listener, verifier, sharedSecretProcessor, timeoutHandler);
    }

    public FinancialTransactionResult refundVoid(final String transactionId, final int amount, final String currency,
                                                 final boolean cardPresent, final DeviceStateListener listener,
                                                 final SignatureVerifier verifier, final TimeoutHandler timeoutHandler)
            throws HeadstartOperationException {

        checkAmount(amount);
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Starting REFUND VOID operation ( transactionID:" + transactionId + ", amount:" + amount
                    + ", currency:" + currency + ", card " + (cardPresent ? "is present" : "is not present") + ")");
        }
        checkConnected();
        // Type code 4; transactionId is passed into the request as given.
        return runTransaction(4, currency, new RefundVoidRequest(toNumericCurrency(currency),
                        amount, cardPresent, transactionId),
                listener, verifier, sharedSecretProcessor, timeoutHandler);
    }

    /**
     * Does nothing if no transaction has been started yet. Otherwise it cancels the most recently
     * created processor, and any failure is translated like other device errors.
     */
    public void cancelCurrentFinancialTransaction() throws HeadstartOperationException {
        try {
            if (null != transactionProcessor) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Cancelling current financial transaction");
                }
                transactionProcessor.cancel();
            }
        } catch (final Exception e) {
            throw translateException(e);
        }
    }

    /**
     * Only the new listener receives later setState notifications; passing null silences them.
     */
    public ConnectionStateChangeListener setStateChangeListener(final ConnectionStateChangeListener stateChangeListener) {
        ConnectionStateChangeListener oldListener = this.stateChangeListener;
        this.stateChangeListener = stateChangeListener;

        return oldListener;
    }

    /**
     * Accepts 1 and above; 0 and negative amounts are logged at SEVERE and rejected.
     */
    private void checkAmount(final int amount) throws HeadstartOperationException {
        if (amount <= 0) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "SALE operation, invalid amount:"+amount+")");
            }
            throw new HeadstartOperationException("Invalid amount");
        }
    }

    /**
     * Common path for all financial operations: device log set-up, a fresh processor stored in
     * transactionProcessor, execution, result check, stamping and listener notification. The
     * currency is copied to the result as given, so it is null for initialization and the day
     * operations.
     */
    private FinancialTransactionResult runTransaction(final int transactionType, String currency,
                                                      final TransactionRequest request, final DeviceStateListener listener,
                                                      final SignatureVerifier verifier, final SharedSecretProcessor sharedSecretProcessor,
                                                      final TimeoutHandler timeoutHandler)
            throws HeadstartOperationException {

        // Runs before each transaction; its exceptions are caught and logged inside, so a logging
        // problem does not stop the transaction.
        initDeviceLog();
        transactionProcessor = new TransactionProcessor(this, request, channel, bureauConnector, listener, verifier,
                sharedSecretProcessor, timeoutHandler, transactionTimeout, statePollingInterval);
        try {
            // Blocks until the processor returns a response; the processor is given this
            // connection and the shared channel.
            final TransactionResponse response = transactionProcessor.execute();
            checkTransactionResult(response);
            // A response without a result skips stamping, and the listener then receives null.
            if (null != response.result) {
                response.result.type = transactionType;
                response.result.currency = currency;
            }
            notifyTransactionCompleted(listener, response.result);
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "Current financial transaction completed");
            }

            return response.result;
        } catch (final Exception e) {
            // Every failure, including one thrown by the completion callback above, is logged,
            // translated, reported to the same listener and rethrown.
            logger.log(Level.SEVERE, "Financial Transaction error", e);
            final HeadstartOperationException e2 = translateException(e);
            notifyTransactionError(listener, e2);
            throw e2;
        }
    }

    /**
     * The listener is called directly, so callers of the financial methods pass a non-null one.
     */
    private void notifyTransactionCompleted(final DeviceStateListener listener,
                                            final FinancialTransactionResult result) {
        listener.onTransactionCompleted(this, result);
    }

    private void notifyTransactionError(final DeviceStateListener listener, final Throwable t) {
        listener.onTransactionError(this, t);
    }

    /**
     * Wraps an exception as a HeadstartOperationException; a lost connection also closes the channel
     * and moves the connection to state 4.
     */
    private HeadstartOperationException translateException(Exception e) {
        // Rethrowing inside the try lets the catch clauses sort the possibly replaced exception by
        // its runtime type: a ConnectionException becomes a DeviceConnectionException, and
        // anything else goes through the headstartOperationException factory.
        try {
            if (e instanceof ConnectionException) {
                if (null != channel) {
                    channel.close();
                }
                setState(4);
                e = new DeviceConnectionException(e);
            }
            throw e;
        } catch (final ConnectionException e1) {
            return new DeviceConnectionException(e);
        } catch (final Exception e1) {
            return HeadstartOperationException.headstartOperationException(e);
        }
    }

    /**
     * Throws only when the status is 11 and the result or either receipt is missing. For example,
     * status 11 with both receipts present passes, and so does a missing receipt with any other
     * status.
     */
    private void checkTransactionResult(final TransactionResponse response) throws DeviceException {
        if (((null == response.result) || (null == response.result.merchantReceipt) || (null == response.result.customerReceipt)) && (response.status == 11)) {
            throw new DeviceException(response.status);
        }
    }

    /**
     * An alphabetic code known to ISO4217CurrencyCodes is replaced by its numeric code; any other
     * string, such as one that is already numeric, passes through unchanged.
     */
    private String toNumericCurrency(final String currency) {
        return ISO4217CurrencyCodes.containsAlphaCode(currency) ? ISO4217CurrencyCodes.getNumericCode(currency) : currency;
    }

    /**
     * Shared by handshake, XML commands and device-log requests; the failing code travels inside
     * the DeviceException.
     */
    private void checkStatus(final int code) throws DeviceException {
        if (OperationStatus.failure(code)) {
            throw new DeviceException(code);
        }
    }

    /**
     * XML command type codes: 0 status, 1 and 2 set and get the Bluetooth name, 3 operating mode,
     * 4 language, 5 system timeout, 6 signature timeout, 7 screen timeout. The getters send an
     * empty command string.
     */
    public XMLCommandResult getStatus(XMLCommandListener listener) throws HeadstartOperationException {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "Starting getStatus XMLCommand request");
        }
        return runXmlCommand("", 0, listener);
    }

    public XMLCommandResult setBluetoothName(final String bluetoothName, final XMLCommandListener listener)
            throws HeadstartOperationException {
        return runXmlCommand(bluetoothName, 1, listener);
    }

    public XMLCommandResult getBluetoothName(final XMLCommandListener listener) throws HeadstartOperationException {
        return runXmlCommand("", 2, listener);
    }

    /**
     * The value goes into the command string unchanged; no validation happens on this path.
     */
    public XMLCommandResult setSystemTimeout(final String bluetoothName, final XMLCommandListener listener)
            throws HeadstartOperationException {
        return runXmlCommand(bluetoothName, 5, listener);
    }

    public XMLCommandResult setScreenTimeout(final String bluetoothName, final XMLCommandListener listener)
            throws HeadstartOperationException {
        return runXmlCommand(bluetoothName, 7, listener);
    }

    public XMLCommandResult setSignatureTimeout(final String bluetoothName, final XMLCommandListener listener)
            throws HeadstartOperationException {
        return runXmlCommand(bluetoothName, 6, listener);
    }

    public XMLCommandResult setOperatingMode(final String operatingModeName, final XMLCommandListener listener)
            throws HeadstartOperationException {
        // Uses an exact, case-sensitive match. An unknown mode is logged and fails before any
        // device traffic, and the listener is not notified.
        List<String> validValues = Arrays.asList("serial", "bt", "usbHost", "usbClient");
        if (!validValues.contains(operatingModeName)) {
            String errorMessage = "XMLCommand : setOperatingMode request error \n" + "OperatingMode " + operatingModeName + "unknown.";
            logger.log(Level.SEVERE, errorMessage);
            throw new HeadstartOperationException();
        }

        return runXmlCommand(operatingModeName, 3, listener);
    }

    public XMLCommandResult setLanguage(final String language, final XMLCommandListener listener)
            throws HeadstartOperationException {
        // Same check for the language; "EN" would be rejected because the match is case-sensitive.
        List<String> validValues = Arrays.asList("en", "is", "default");
        if (!validValues.contains(language)) {
            String errorMessage = "XMLCommand : setLanguage request error \n" + "Language " + language + " unknown.";
            logger.log(Level.SEVERE, errorMessage);
            throw new HeadstartOperationException();
        }

        return runXmlCommand(language, 4, listener);
    }

    /**
     * checkConnected sits inside the try, so a disconnected device is also reported to the
     * listener through notifyXmlError before the exception propagates.
     */
    private XMLCommandResult runXmlCommand(String command, int type, XMLCommandListener listener)
            throws HeadstartOperationException {
        try {
            checkConnected();
            XmlCommandResponse response = ((XmlCommandResponse) channel.sendRequest(
                    new XmlCommandRequest(command, type))
            );
            checkStatus(response.statusCode);
            // Evaluated only when the JVM runs with assertions enabled; a null result always
            // passes.
            assert ((null == response.result) || (response.result.type == type));

            notifyXmlCompleted(listener, response.result);
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "XMLCommand request completed");
            }

            return response.result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "XMLCommand request error", e);
            final HeadstartOperationException e2 = translateException(e);
            notifyXmlError(listener, e2);
            throw e2;
        }
    }

    /**
     * Notifies the listener that the operation has completed.
     *
     * @param listener the listener to notify.
     */
    private void notifyXmlCompleted(XMLCommandListener listener, XMLCommandResult response) {
        listener.onXMLCommandCompleted(this, response);
    }

    private void notifyXmlError(XMLCommandListener listener, Throwable e) {
        listener.onXMLCommandError(this, e);
    }

    /**
     * Stores the listener and returns the previous one; runXmlCommand reports to the listener
     * passed with each call.
     */
    public XMLCommandListener setXMLCommandListener(final XMLCommandListener xmlCommandListener) {
        XMLCommandListener oldListener = this.xmlCommandListener;
        this.xmlCommandListener = xmlCommandListener;

        return oldListener;
    }

    @Override
    public DeviceLogDownloadListener setDeviceLogDownloadProgressListener(final DeviceLogDownloadListener deviceLogListener) {
        DeviceLogDownloadListener oldListener = this.deviceLogListener;
        this.deviceLogListener = deviceLogListener;

        return oldListener;
    }

    /**
     * Skipped entirely when deviceLogger is below INFO, so no log requests reach the device.
     * Otherwise it sets the device level first and then enables logging, and a failure in either
     * step is logged and swallowed.
     */
    private void initDeviceLog() {
        if (!deviceLogger.isLoggable(infoLevel.applicationLevel)) {
            return;
        }
        try {
            setDeviceLogLevel();
            enableDeviceLog();
        } catch (final Exception e) {
            logError("Error initializing device log.", e);
        }

    }

    /**
     * Picks the most detailed level the device logger accepts, checking FINEST, then FINER, then
     * falling back to INFO, and sends its device number: 3, 2 or 1.
     */
    private void setDeviceLogLevel() throws Exception {
        if (deviceLogger.isLoggable(finestLevel.applicationLevel)) {
            logLevel = finestLevel;
        } else if (deviceLogger.isLoggable(finerLevel.applicationLevel)) {
            logLevel = finerLevel;
        } else {
            logLevel = infoLevel;
        }
        final SetLogLevelResponse response = (SetLogLevelResponse) channel.sendRequest(
                new SetLogLevelRequest(logLevel.deviceLevel)
        );
        checkStatus(response.status);
    }

    private void enableDeviceLog() throws Exception {
        final EnableDeviceLogResponse response = (EnableDeviceLogResponse) channel.sendRequest(
                new EnableDeviceLogRequest()
        );
        checkStatus(response.status);
    }

    /**
     * Reports progress code 1 on start, 2 on completion, and 3 on failure. Code 2 is also sent
     * when logging is off and the device is not asked. Errors are logged, not thrown.
     */
    public void downloadDeviceLog(final DeviceLogDownloadListener progressListener) {
        if (null != progressListener) {
            progressListener.onDownloadProgress(1);
        }
        if (!deviceLogger.isLoggable(infoLevel.applicationLevel)) {
            if (null != progressListener) {
                progressListener.onDownloadProgress(2);
            }
            return;
        }
        try {
            final DeviceLogResponse response = (DeviceLogResponse) channel.sendRequest(new GetDeviceLogRequest());
            checkStatus(response.status);

            // Written at the host level last chosen by setDeviceLogLevel, so the entry passes the
            // same filter that enabled device logging.
            deviceLogger.log(logLevel.applicationLevel, "Device log information:\n" + response.log);
            if (null != progressListener) {
                progressListener.onDownloadProgress(2);
            }
        } catch (final Exception e) {
            if (null != progressListener) {
                progressListener.onDownloadProgress(3);
            }
            logError("Error getting device debug information.", e);
        }
    }

    /**
     * Sends the same warning to both this class's logger and the device logger, each only if that
     * logger accepts WARNING.
     */
    private void logError(final String message, final Throwable error) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, message, error);
        }
        if (deviceLogger.isLoggable(Level.WARNING)) {
            deviceLogger.log(Level.WARNING, message, error);
        }
    }

    /**
     * Immutable pair of a host Level and a device level number; the three constants above are the
     * only instances created.
     */
    private static final class LogLevel {
        public final Level applicationLevel;
        public final int deviceLevel;

        private LogLevel(final Level applicationLevel, final int deviceLevel) {
            this.applicationLevel = applicationLevel;
            this.deviceLevel = deviceLevel;
        }

        @Override
        public String toString() {
            return "LogLevel {" +
                    "applicationLevel=" + applicationLevel +
                    ", deviceLevel=" + deviceLevel +
                    '}';
        }
    }
}
