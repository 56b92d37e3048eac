package com.braberix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braberix.headstart.pc.simulator.DelaySimulation;
import com.braberix.headstart.pc.simulator.DeviceStatusSimulation;
import com.braberix.headstart.pc.simulator.FinancialResultSimulation;
import com.braberix.headstart.pc.simulator.ISO4217Converter;
import com.braberix.headstart.pc.simulator.Simulation;
import com.braberix.headstart.pc.simulator.TransactionIdGenerator;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.ISO4217CurrencyCodes;
import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.headstart.spi.pc.SocketConnection;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.ResourceDataSource;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.LogManagerTools;
import com.braberix.util.logging.Logger;
import com.braberix.util.logging.Slf4jLogger;
import com.braberix.util.net.AsyncConnector;
import com.braberix.util.net.AsyncMessageConnection;
import com.braberix.util.net.AsyncMessageConnectionImpl;
import com.braberix.util.net.ServerProtocol;
import com.braberix.util.net.ServerService;
import com.braberix.util.net.TransportAddress;
import com.braberix.util.net.TransportRawConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class HeadstartTest {

    @Test
    void byteArrayOutputStreamGrowsAndCompares() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(2);
        out.write(new byte[] {1, 2, 3}, 0, 3);
        out.write(4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, out.toByteArray());
        assertTrue(out.endsWith(new byte[] {3, 4}));
        assertFalse(out.endsWith(new byte[] {2, 4}));
        assertFalse(out.endsWith(new byte[] {0, 1, 2, 3, 4}));
        out.reset();
        assertTrue(out.isEmpty());
        assertThrows(IllegalArgumentException.class, () -> out.setPosition(out.getBuffer().length + 1));
        assertThrows(IllegalArgumentException.class, () -> new ByteArrayOutputStream(new byte[2], 3));
    }

    @Test
    void resourceDataSourceOnlyReads() throws IOException {
        try (InputStream in = new ResourceDataSource("/headstart-log.properties").getInputStream()) {
            assertTrue(new String(in.readAllBytes()).contains("headstart.test"));
        }
        assertThrows(IOException.class, () -> new ResourceDataSource("/missing").getInputStream());
        assertThrows(IOException.class, () -> new ResourceDataSource("/headstart-log.properties").getOutputStream());
    }

    @Test
    void applicationLoggerGoesThroughSlf4j() {
        LogManagerTools.initLogManager(new ResourceDataSource("/headstart-log.properties"));
        LogManagerTools.initLogManager(new ResourceDataSource("/missing"));
        assertEquals(org.apache.log4j.Level.ERROR, org.apache.log4j.Logger.getLogger("headstart.test").getLevel());

        Logger logger = ApplicationLogger.getLogger("headstart.test");
        assertTrue(logger instanceof Slf4jLogger);
        assertSame(Level.SEVERE, logger.getLevel());
        assertFalse(logger.isLoggable(Level.WARNING));
        assertTrue(logger.isLoggable(Level.SEVERE));

        StringWriter log = new StringWriter();
        org.apache.log4j.Logger.getLogger("headstart.test").addAppender(new WriterAppender(new SimpleLayout(), log));
        logger.log(Level.WARNING, "dropped");
        logger.log(Level.SEVERE, "kept");
        assertEquals("ERROR - kept", log.toString().trim());
        logger.setLevel(Level.OFF);
        assertFalse(logger.isLoggable(Level.SEVERE));
    }

    @Test
    void socketConnectionCarriesRawBytesAndTimesOut() throws Exception {
        assertEquals(new TransportAddress("localhost", 80), new TransportAddress("localhost", 80));
        assertThrows(IllegalArgumentException.class, () -> new TransportAddress("localhost", 70000));
        try (ServerSocket server = new ServerSocket(0)) {
            SocketConnection client = new SocketConnection(new Socket("localhost", server.getLocalPort()));
            Socket peer = server.accept();
            new SyncRawConnection.OutputStreamAdapter(client).write("ping".getBytes(), 0, 4);
            assertEquals("ping", new String(peer.getInputStream().readNBytes(4)));
            peer.getOutputStream().write(new byte[] {7, 8});
            InputStream in = new SyncRawConnection.InputStreamAdapter(client);
            assertEquals(7, in.read());
            assertEquals(8, in.read());
            assertEquals(server.getLocalPort(), client.getRemoteAddress().getPort());

            client.setTimeout(100);
            assertThrows(ConnectionTimeoutException.class, client::read);
            client.close();
            assertTrue(client.isClosed());
            peer.close();
        }
    }

    @Test
    void connectionsCloseWhenNeverStartedOrBroken() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // closed before start: no listener to tell
            SocketConnection unstarted = new SocketConnection(new Socket("localhost", server.getLocalPort()));
            server.accept().close();
            new AsyncMessageConnectionImpl<>(unstarted, new LineCodec(), Executors.newSingleThreadExecutor()).close();
            assertTrue(unstarted.isClosed());

            // the peer broke: draining the input fails, the socket closes all the same
            Socket broken = new Socket() {
                public InputStream getInputStream() {
                    return new InputStream() {
                        public int read() throws IOException {
                            throw new SocketException("Connection reset");
                        }

                        public int available() throws IOException {
                            throw new SocketException("Connection reset");
                        }
                    };
                }
            };
            broken.connect(new InetSocketAddress("localhost", server.getLocalPort()));
            server.accept().close();
            SocketConnection connection = new SocketConnection(broken);
            connection.close();
            assertTrue(connection.isClosed());
        }
    }

    // One message a line; the server answers each in upper case
    static class LineCodec implements DataCodec {
        public Object read(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    throw new IOException("closed");
                }
                line.append((char) c);
            }
            return line.toString();
        }

        public void write(Object message, OutputStream out) throws IOException {
            out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    static class SocketConnector implements AsyncConnector<TransportRawConnection> {
        final ServerSocket socket;

        SocketConnector() throws IOException {
            socket = new ServerSocket(0);
        }

        public void start(ConnectorListener<TransportRawConnection> listener) {
            new Thread(() -> {
                try {
                    SocketConnection connection = new SocketConnection(socket.accept());
                    connection.setTimeout(200);
                    listener.onConnection(this, connection);
                } catch (IOException e) {
                    listener.onError(this, e);
                }
            }).start();
        }

        public void stop() {
        }

        public void dispose() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        public TransportAddress getBoundAddress() {
            return new TransportAddress("localhost", socket.getLocalPort());
        }
    }

    @Test
    void serverServiceAnswersMessagesAndReportsIdleConnections() throws Exception {
        ExecutorService executor = Executors.newCachedThreadPool();
        CountDownLatch idle = new CountDownLatch(1);
        ServerService<String> service = new ServerService<>(new SocketConnector(), "headstart.server");
        service.start(new ServerProtocol<String>() {
            public AsyncMessageConnection<String> createConnection(TransportRawConnection base) {
                return new AsyncMessageConnectionImpl<>(base, new LineCodec(), executor);
            }

            public void process(String message, AsyncMessageConnection<String> connection) {
                try {
                    connection.write(message.toUpperCase());
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }

            public void onConnectionIdle(AsyncMessageConnection<String> connection) {
                idle.countDown();
            }

            public void close(AsyncMessageConnection<String> connection) {
                connection.close();
            }
        });
        try (Socket client = new Socket("localhost", service.getBoundAddress().getPort())) {
            client.getOutputStream().write("hello\n".getBytes());
            BufferedReader answers = new BufferedReader(new InputStreamReader(client.getInputStream()));
            assertEquals("HELLO", answers.readLine());
            assertTrue(idle.await(5, TimeUnit.SECONDS), "a read timeout reaches the protocol as idle");
        }
        service.dispose();
        executor.shutdownNow();
    }

    @Test
    void currencyCodesConvertBothWays() {
        assertEquals("0826", ISO4217CurrencyCodes.getNumericCode("gbp"));
        assertEquals("EUR", ISO4217CurrencyCodes.code2Abbr("0978"));
        assertEquals("XXX", ISO4217CurrencyCodes.abbr2Code("XXX"));
        assertThrows(IllegalArgumentException.class, () -> ISO4217CurrencyCodes.getNumericCode("JPY"));
        assertEquals("0710", ISO4217Converter.abbr2Code("ZAR"));
        assertEquals("USD", ISO4217Converter.code2Abbr("0840"));
        assertEquals("9999", ISO4217Converter.code2Abbr("9999"));
    }

    @Test
    void simulationsChainWithTheResultLast() {
        Simulation chain = Simulation.sequence(DelaySimulation.delay(1), DeviceStatusSimulation.status(0x10, "Insert card", true),
                FinancialResultSimulation.result(0, 1));
        assertEquals("DelaySimulation,DeviceStatusSimulation(0x10),FinancialResultSimulation(0x0)(0x1)", chain.toString());
        assertThrows(IllegalStateException.class,
                () -> Simulation.sequence(FinancialResultSimulation.result(0, 0), DelaySimulation.delay(1)));

        String first = TransactionIdGenerator.nextId();
        assertEquals(12, first.length());
        assertEquals(Long.parseLong(first) + 1, Long.parseLong(TransactionIdGenerator.nextId()));
    }

    @Test
    void defaultSecretProcessorAndConnectorException() throws Exception {
        SharedSecretProcessor.SecretHolder holder = SharedSecretProcessor.defaultProcessor.processSharedSecret(new byte[] {1});
        assertEquals(0, holder.secret.length);
        assertEquals(0, holder.digest.length);
        IOException cause = new IOException("down");
        BureauConnector.ConnectorException e = new BureauConnector.ConnectorException("no bureau", cause);
        assertEquals("no bureau", e.getMessage());
        assertSame(cause, e.getCause());
    }
}
