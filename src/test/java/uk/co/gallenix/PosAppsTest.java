/*
 * Drives the static entry points of PosApps the way a host would call them, then checks what lands
 * in AppContext, on screen, in the customer service and in the POS database. Each test first
 * rewrites the settings file through TestSupport.settings, so each outcome depends only on that
 * file. Calls that open a window and wait for it (initPayment, initEOD) run on their own thread
 * while the test polls. closeWindows disposes every window after each test, so posAppsWindow never
 * finds a leftover dialog.
 */
package uk.co.gallenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.openbravo.pos.customers.CustomerInfoExt;
import com.openbravo.pos.ticket.TicketInfo;
import com.openbravo.pos.ticket.TicketLineInfo;

import java.awt.Dialog;
import java.awt.Window;
import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PaymentSenseTerminalStandIn;
import stubs.PosAppsCloud;
import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.Utilities;

class PosAppsTest {

    /**
     * The auth key passed to every customer call; cloud.customers takes the same key to read back
     * what was stored under it.
     */
    static final String KEY = "shop-key";

    @AfterEach
    void closeWindows() throws Exception {
        // invokeAndWait keeps the test from ending until every window, including one a test left
        // open, is disposed on the Swing thread.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    static Object[] record(String id, String firstName, String email) {
        // The array is sized CUSTOMER_PHONE + 1, so CUSTOMER_PHONE must be the highest of the five
        // slot indexes or a store below goes out of bounds. Last name and phone are fixed, so
        // tests vary only id, first name and email.
        Object[] record = new Object[Utilities.CUSTOMER_PHONE + 1];
        record[Utilities.CUSTOMER_ID] = id;
        record[Utilities.CUSTOMER_FIRST_NAME] = firstName;
        record[Utilities.CUSTOMER_LAST_NAME] = "Hopper";
        record[Utilities.CUSTOMER_EMAIL] = email;
        record[Utilities.CUSTOMER_PHONE] = "0123";
        return record;
    }

    static Window posAppsWindow() {
        // Null when no showing dialog has the title posApps; the title is what tells it apart from
        // the tests' own dialogs, such as the Payment one.
        return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog
                && "posApps".equals(((JDialog) w).getTitle())).findFirst().orElse(null);
    }

    @Test
    void initFillsTheContextFromTheTicket() throws Exception {
        // With a user name stored and an Email init screen, ScreenUtil.getFirstScreen picks the
        // Email screen rather than registration (see ScreensTest).
        TestSupport.settings("userName", "merchant@example.com");
        // Worked numbers for the first line: net 2.50 at tax rate 0.20 gives gross unit 2.50 ×
        // 1.20 = 3.00, tax 2.50 × 2 × 0.20 = 1.00 and total 3.00 × 2 = 6.00, the strings asserted
        // below. The second line carries no tax.
        List<TicketLineInfo> lines = List.of(new TicketLineInfo("P-1", "Flat white", 2, 2.50, 0.20),
                new TicketLineInfo("P-2", "Juice", 1, 1.20, 0));
        TicketInfo ticket = new TicketInfo(lines, new CustomerInfoExt("Ada", "Lovelace", "ada@example.com"));

        // The null is the parent window slot, where ExampleHost passes its frame; the last
        // argument is read back through getInitScreen.
        new PosApps().init(ticket, TestSupport.DB_URL, "pos", "pos", null, "Email");

        assertEquals(TestSupport.DB_URL, AppContext.dbURL);
        assertEquals("Email", AppContext.getInitScreen());
        assertEquals("ada@example.com", AppContext.getCustomerEmail());
        assertEquals("Ada", AppContext.getCustomer().getFirstName());
        // Going through Gson checks the JSON field names and the string form of each number, not
        // the Java types behind them.
        JsonArray products = new Gson().toJsonTree(AppContext.getReceiptProducts()).getAsJsonArray();
        assertEquals(2, products.size());
        JsonObject first = products.get(0).getAsJsonObject();
        assertEquals("P-1", first.get("productId").getAsString());
        // 2.0 units come out as 2, matching what printMultiply gives with its pattern of at most
        // three decimals.
        assertEquals("2", first.get("quantity").getAsString());
        assertEquals("2.50", first.get("netUnitPrice").getAsString());
        assertEquals("3.00", first.get("grossUnitPrice").getAsString());
        assertEquals("1.00", first.get("receiptTax").getAsString());
        assertEquals("6.00", first.get("receiptTotal").getAsString());
        // The amounts above carry no symbol even though the line's printed money is
        // pound-prefixed, so the symbol travels in its own field.
        assertEquals("£", first.get("currencySymbol").getAsString());
        // The window can appear after init returns, so the test polls for up to 20 seconds instead
        // of checking at once.
        TestSupport.waitFor("the posApps window", () -> posAppsWindow() != null);

        // AppContext is static, so this second init must clear the email left by the first rather
        // than keep it.
        new PosApps().init(new TicketInfo(lines, new CustomerInfoExt("Bo", "Jones", null)), TestSupport.DB_URL, "pos", "pos", null, "Email");
        assertNull(AppContext.getCustomerEmail());
    }

    @Test
    void initPaymentTakesTheSaleOverThePaymentDialog() throws Exception {
        // The toolkit is started first because the payment screen is a JavaFX scene. The settings
        // then give the terminal's address with the key and terminal id it accepts.
        TestSupport.startFx();
        PaymentSenseTerminalStandIn terminal = TestSupport.startTerminal();
        TestSupport.settings("userName", "merchant@example.com", "ps-payment-terminal-address", terminal.address(),
                "ps-auth-key", TestSupport.API_KEY, "ps-register-id", TestSupport.TERMINAL_ID);
        // Modeless, so setVisible inside invokeAndWait does not block the Swing thread. It is
        // later checked to be the owner of the posApps window.
        JDialog paymentDialog = new JDialog((JFrame) null, "Payment", Dialog.ModalityType.MODELESS);
        SwingUtilities.invokeAndWait(() -> paymentDialog.setVisible(true));

        // initPayment does not return until its window closes, so it runs on its own thread while
        // the test polls AppContext for the sale.
        Thread payment = new Thread(() -> PosApps.initPayment("PaymentSense", 7.25));
        payment.start();
        TestSupport.waitFor("the payment result", () -> AppContext.getPaymentResult() != null);
        assertEquals("SUCCESSFUL", AppContext.getPaymentResult().getTransactionResult());
        assertEquals(paymentDialog, posAppsWindow().getOwner());
        // Still alive after the result is in, which shows the call waits for its window and not
        // for the sale.
        assertTrue(payment.isAlive(), "initPayment returns only when its window closes");
        // Disposing the window is what lets initPayment return; join waits at most five seconds
        // before the check.
        SwingUtilities.invokeAndWait(() -> posAppsWindow().dispose());
        payment.join(5000);
        assertFalse(payment.isAlive());
        terminal.stop();
    }

    @Test
    void initEodShowsTheReportOnlyWithTheTerminalSettings() throws Exception {
        TestSupport.settings("userName", "merchant@example.com");
        // Without terminal address, key and id, no report window opens and the call returns
        // straight away on the test thread.
        PosApps.initEOD("PaymentSense", null);
        assertNull(posAppsWindow());

        TestSupport.startFx();
        PaymentSenseTerminalStandIn terminal = TestSupport.startTerminal();
        TestSupport.settings("userName", "merchant@example.com", "ps-payment-terminal-address", terminal.address(),
                "ps-auth-key", TestSupport.API_KEY, "ps-register-id", TestSupport.TERMINAL_ID);
        // With the settings present, initEOD blocks like initPayment, so it gets its own thread.
        // The init screen it records selects the end-of-day screen.
        Thread endOfDay = new Thread(() -> PosApps.initEOD("PaymentSense", null));
        endOfDay.start();
        TestSupport.waitFor("the end of day window", () -> posAppsWindow() != null);
        assertEquals("PaymentSenseEOD", AppContext.getInitScreen());
        SwingUtilities.invokeAndWait(() -> posAppsWindow().dispose());
        endOfDay.join(5000);
        assertFalse(endOfDay.isAlive());
        terminal.stop();
    }

    @Test
    void customersGoToTheApiOnlyWhenItIsOn(@TempDir Path outbox) throws Exception {
        PosAppsCloud cloud = TestSupport.startCloud(outbox);
        // With customer-api false, createCustomer sends nothing, so nothing is stored under the
        // key.
        TestSupport.settings("customer-api", "false", "customer-api-endpoint", cloud.customerEndpoint());
        PosApps.createCustomer(KEY, record("C-1", "Grace", "grace@example.com"));
        assertTrue(cloud.customers(KEY).isEmpty());

        TestSupport.settings("customer-api", "true", "customer-api-endpoint", cloud.customerEndpoint());
        // Trace: C-1 and C-2 created, C-1's email changed, C-2 deleted (a null email is enough for
        // a delete). That leaves one customer, C-1, with the new email and the record's fixed
        // phone.
        PosApps.createCustomer(KEY, record("C-1", "Grace", "grace@example.com"));
        PosApps.createCustomer(KEY, record("C-2", "Alan", "alan@example.com"));
        PosApps.updateCustomer(KEY, record("C-1", "Grace", "grace.h@example.com"));
        PosApps.deleteCustomer(KEY, record("C-2", "Alan", null));

        assertEquals(1, cloud.customers(KEY).size());
        assertEquals("grace.h@example.com", cloud.customers(KEY).get("C-1").get("emailAddress").getAsString());
        assertEquals("0123", cloud.customers(KEY).get("C-1").get("phoneNumber").getAsString());
        cloud.stop();
    }

    @Test
    void customerUpdatesReachThePosDatabase(@TempDir Path outbox) throws Exception {
        PosAppsCloud cloud = TestSupport.startCloud(outbox);
        TestSupport.settings("customer-api", "true", "customer-api-endpoint", cloud.customerEndpoint());
        // getCustomerUpdates writes into the database that AppContext points at.
        TestSupport.useTestDatabase();
        try (Connection db = TestSupport.database()) {
            // Clears rows left by an earlier run, then seeds U-1 with old values, so one customer
            // arrives for an existing row and one for a missing row.
            db.createStatement().executeUpdate("DELETE FROM customers WHERE ID IN ('U-1', 'U-2')");
            db.createStatement().executeUpdate("INSERT INTO customers (ID, SEARCHKEY, NAME, EMAIL) VALUES ('U-1', 'U-1', 'Old', 'old@example.com')");
            PosApps.createCustomer(KEY, record("U-1", "Ann", "ann@example.com"));
            PosApps.createCustomer(KEY, record("U-2", "Ben", "ben@example.com"));

            // Rows are written after this returns, so the test polls until U-2 exists and U-1
            // carries the new email.
            PosApps.getCustomerUpdates(KEY);

            TestSupport.waitFor("both customers", () -> emailOf(db, "U-2") != null && "ann@example.com".equals(emailOf(db, "U-1")));
            ResultSet ann = db.createStatement().executeQuery("SELECT NAME, PHONE FROM customers WHERE ID = 'U-1'");
            ann.next();
            // NAME holds first and last name joined by one space: Ann plus the record's fixed last
            // name.
            assertEquals("Ann Hopper", ann.getString(1));
            assertEquals("0123", ann.getString(2));
        }
        cloud.stop();
    }

    /**
     * Null when no row has the id. SQL errors become assertion failures so the method can sit
     * inside a BooleanSupplier, which cannot throw checked exceptions.
     */
    static String emailOf(Connection db, String id) {
        try (ResultSet rs = db.createStatement().executeQuery("SELECT EMAIL FROM customers WHERE ID = '" + id + "'")) {
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void mainSaysWhereTheInstructionsAre() {
        StringWriter log = new StringWriter();
        // Captures root logger output for the span of main only; removing the appender afterwards
        // keeps later tests from writing into it.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        org.apache.log4j.Logger.getRootLogger().addAppender(appender);
        PosApps.main(new String[0]);
        org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
        assertTrue(log.toString().contains("for instructions in how to run posApps"));
    }
}
