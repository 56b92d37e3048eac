/*
 * Gives the tests one database address, one settings file and one JavaFX toolkit, plus two bridges
 * between threads. fx runs work on the JavaFX thread and hands back its result or its failure.
 * waitFor polls a condition from the test thread. Both give up after 20 seconds with an exception,
 * so a hung screen fails the test instead of stalling the run.
 */
package uk.co.gallenix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import stubs.PaymentSenseTerminalStandIn;
import stubs.PosAppsCloud;
import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.controller.PosAppsProperties;

// Shared by the tests: the POS database, the settings file, the stand-ins and the JavaFX thread
public final class TestSupport {

    /**
     * The pos.db.url system property overrides the database address; user and password stay fixed.
     */
    public static final String DB_URL = System.getProperty("pos.db.url", "jdbc:mariadb://localhost:3306/pos");
    public static final String DB_USER = "pos";
    public static final String DB_PASSWORD = "pos";
    public static final String TERMINAL_ID = "TERMINAL-1";
    public static final String API_KEY = "test-api-key";

    private TestSupport() {
    }

    public static void useTestDatabase() {
        // AppContext holds these statically, so every later test sees them until they are changed.
        AppContext.setDbURL(DB_URL);
        AppContext.setDbUser(DB_USER);
        AppContext.setDbPassword(DB_PASSWORD);
    }

    public static Connection database() throws SQLException {
        return DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
    }

    // Replaces the posApps settings file with these key, value pairs
    public static void settings(String... keysAndValues) throws IOException {
        Properties properties = new Properties();
        // Reads the arguments two at a time: no arguments write an empty file, and an odd count
        // fails with an index error on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The path is set again on each call, undoing a test that pointed it elsewhere.
        PosAppsProperties.setFileName(System.getProperty("user.home") + "/.posapps/PosApps.properties");
        Files.createDirectories(Paths.get(PosAppsProperties.FILE_NAME).getParent());
        try (FileOutputStream out = new FileOutputStream(PosAppsProperties.FILE_NAME)) {
            properties.store(out, null);
        }
        PosAppsProperties.getProperties().clear();
    }

    public static PosAppsCloud startCloud(Path outbox) throws IOException {
        return new PosAppsCloud(0, Paths.get("stubs/cloud-users.properties"), outbox);
    }

    public static PaymentSenseTerminalStandIn startTerminal() throws IOException {
        return new PaymentSenseTerminalStandIn(0, TERMINAL_ID, API_KEY);
    }

    public static void startFx() {
        try {
            // Platform.startup throws IllegalStateException once the toolkit is running, which
            // happens from the second caller on. setImplicitExit(false) keeps the toolkit alive
            // after its last window closes.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // one toolkit for all tests
        }
        Platform.setImplicitExit(false);
    }

    public static <T> T fx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Checked every 50 ms. The condition is tested before the deadline, so one true reading
        // before it runs out is enough.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
