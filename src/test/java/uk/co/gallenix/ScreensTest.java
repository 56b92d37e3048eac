/*
 * Loads one screen at a time into a ScreenController on the JavaFX thread and drives it as a user
 * would: typing into fields, firing buttons and reading labels by node id. The JavaFX toolkit, the
 * card terminal and the customer service start once for the class and are shared. Each test
 * rewrites the settings first, because PosAppsProperties and AppContext are static and carry over
 * between tests. Results produced on other threads, such as a sale or a report, are polled with
 * waitFor and read through call, which turns checked exceptions into assertion failures.
 */
package uk.co.gallenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import a.ScreenController;

import com.openbravo.pos.customers.CustomerInfoExt;
import com.openbravo.pos.ticket.TicketInfo;
import com.openbravo.pos.ticket.TicketLineInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PaymentSenseTerminalStandIn;
import stubs.PosAppsCloud;
import uk.co.gallenix.a.DbTicketCloseScripts;
import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.ScreenUtil;
import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.controller.PosAppsProperties;

// Each screen through its view and controller, joined by the screen container as ScreenUtil joins them
class ScreensTest {

    @TempDir
    static Path outbox;
    static PosAppsCloud cloud;
    static PaymentSenseTerminalStandIn terminal;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.startFx();
        TestSupport.useTestDatabase();
        // Started after the toolkit and database settings, and stopped once in stop, so every test
        // talks to the same instances.
        cloud = TestSupport.startCloud(outbox);
        terminal = TestSupport.startTerminal();
    }

    @AfterAll
    static void stop() {
        cloud.stop();
        terminal.stop();
    }

    static ScreenController show(String screen, JDialog window) throws Exception {
        // Building the container and loading the screen happen on the JavaFX thread, where scene
        // work must run. The Email test passes a real dialog because that screen closes its
        // window; the others pass null.
        return TestSupport.fx(() -> {
            ScreenController container = new ScreenController(window);
            container.loadScreen(screen);
            return container;
        });
    }

    static Node node(ScreenController container, String id) throws Exception {
        // The leading # makes this a CSS id selector. The result is null when the current screen
        // has no such node, which is how tests see that the screen has changed.
        return TestSupport.fx(() -> container.lookup("#" + id));
    }

    static String text(ScreenController container, String id) throws Exception {
        return TestSupport.fx(() -> {
            Node node = container.lookup("#" + id);
            // Labeled covers labels and buttons; any other non-text node fails the cast. A missing
            // id fails with a null pointer error, which fx rethrows to the test.
            return node instanceof Labeled ? ((Labeled) node).getText() : ((TextInputControl) node).getText();
        });
    }

    static void type(ScreenController container, String id, String text) throws Exception {
        TestSupport.fx(() -> {
            Node field = container.lookup("#" + id);
            ((TextInputControl) field).setText(text);
            // setText alone fires no key event, so a KEY_RELEASED is sent as well, letting
            // handlers tied to key release see the change as after real typing.
            field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.UNDEFINED, false, false, false, false));
            return null;
        });
    }

    static void press(ScreenController container, String id) throws Exception {
        TestSupport.fx(() -> {
            ((ButtonBase) container.lookup("#" + id)).fire();
            return null;
        });
    }

    static void terminalSettings(String address, String key, String id, String... more) throws Exception {
        // 8 is the length of base, four key/value pairs. Any extra pairs are appended after it,
        // and the whole list replaces the settings file.
        String[] all = new String[8 + more.length];
        String[] base = {"userName", "merchant@example.com", "ps-payment-terminal-address", address, "ps-auth-key", key, "ps-register-id", id};
        System.arraycopy(base, 0, all, 0, 8);
        System.arraycopy(more, 0, all, 8, more.length);
        TestSupport.settings(all);
    }

    @Test
    void firstScreenFollowsTheSettings() throws Exception {
        // Trace of getFirstScreen: empty settings give Registration whatever the init screen is. A
        // user name with key and id but no address gives the card config screen. Adding the
        // address gives the init screen itself. An Email init screen needs only the user name.
        AppContext.setInitScreen("PaymentSense");
        TestSupport.settings();
        assertEquals("Registration", ScreenUtil.getFirstScreen());
        TestSupport.settings("userName", "merchant@example.com", "ps-auth-key", "k", "ps-register-id", "t");
        assertEquals("PaymentSenseConfig", ScreenUtil.getFirstScreen());
        terminalSettings("http://localhost:1", "k", "t");
        assertEquals("PaymentSense", ScreenUtil.getFirstScreen());
        AppContext.setInitScreen("Email");
        TestSupport.settings("userName", "merchant@example.com");
        assertEquals("Email", ScreenUtil.getFirstScreen());
    }

    @Test
    void loginStoresTheUserAndShowsTheInitScreen() throws Exception {
        // Only the service endpoint is set, so no user is stored before login and the lookup goes
        // to the customer service.
        TestSupport.settings("customer-api-endpoint", cloud.customerEndpoint());
        AppContext.setInitScreen("Email");
        ScreenController container = show("Registration", null);

        type(container, "emailLogin", "merchant@example.com");
        // A wrong password keeps the screen and sets the hint. The right one stores the user, the
        // password in Utilities.encrypt form, the Printer.Ticket template and receipts on, then
        // moves on, shown by the emailAddress field appearing.
        type(container, "passwordLogin", "wrong");
        press(container, "login");
        assertEquals("No user found with details entered !", text(container, "hintLabel"));

        type(container, "passwordLogin", "posapps");
        press(container, "login");
        assertEquals("merchant@example.com", PosAppsProperties.getUserName());
        assertEquals(Utilities.encrypt("posapps"), PosAppsProperties.getPassword());
        assertEquals("Printer.Ticket", PosAppsProperties.getReceiptTemplate());
        assertTrue(PosAppsProperties.isReceiptsEnabled());
        assertNotNull(node(container, "emailAddress"), "the Email screen is shown");
    }

    @Test
    void passwordReminderNeedsAValidAddress() throws Exception {
        TestSupport.settings("customer-api-endpoint", cloud.customerEndpoint());
        ScreenController container = show("Registration", null);

        // An address that fails the check stops before any call, so the service records no
        // reminder; a valid address reaches it exactly once.
        type(container, "emailLogin", "not-an-address");
        press(container, "passwordSend");
        assertEquals("Please enter a valid email adddress", text(container, "hintLabel"));
        assertTrue(cloud.reminders.isEmpty());

        type(container, "emailLogin", "merchant@example.com");
        press(container, "passwordSend");
        assertEquals("Please check your posApps account details", text(container, "hintLabel"));
        assertEquals(List.of("merchant@example.com"), cloud.reminders);
    }

    @Test
    void registrationLinkOpensThePageWithoutBreakingTheScreen() throws Exception {
        TestSupport.settings();
        ScreenController container = show("Registration", null);
        // The second press checks that the screen still answers after the registration page has
        // been opened.
        press(container, "register");
        press(container, "passwordSend");
        assertEquals("Please enter a valid email adddress", text(container, "hintLabel"));
    }

    @Test
    void digitalReceiptsCheckboxSwitchesTheTicketCloseScript() throws Exception {
        TestSupport.settings();
        DbTicketCloseScripts scripts = new DbTicketCloseScripts();
        // The basic ticket-close script makes the box start selected. Pressing it installs the
        // posApps script and a fresh screen reads the box as cleared; pressing again brings the
        // basic script back.
        scripts.installBasicScript();
        ScreenController container = show("Registration", null);
        assertTrue(TestSupport.fx(() -> ((CheckBox) container.lookup("#disable")).isSelected()));

        press(container, "disable");
        assertTrue(scripts.isPosAppsInstalled());
        assertEquals("Please restart brivaRo oPOS", text(container, "hintLabel"));
        // A second container reads the state afresh rather than from the first screen's box.
        ScreenController again = show("Registration", null);
        assertFalse(TestSupport.fx(() -> ((CheckBox) again.lookup("#disable")).isSelected()));

        press(container, "disable");
        assertFalse(scripts.isPosAppsInstalled());
    }

    @Test
    void paymentSenseConfigSavesAndGoesToThePayment() throws Exception {
        // Old values show that the fields are filled from the settings on load. The amount is set
        // beforehand because save moves on to the payment screen, which starts a sale on load,
        // hence the wait for its result.
        terminalSettings("http://old", "old-key", "OLD");
        AppContext.setInitScreen("PaymentSense");
        AppContext.cardPaymentAmount = 3.10;
        ScreenController container = show("PaymentSenseConfig", null);
        assertEquals("http://old", text(container, "psTerminalAddress"));

        type(container, "psTerminalAddress", terminal.address());
        type(container, "psAuthKey", TestSupport.API_KEY);
        type(container, "psRegisterId", TestSupport.TERMINAL_ID);
        press(container, "save");

        assertEquals(terminal.address(), PosAppsProperties.getPsPaymentTerminalAddress());
        assertEquals(TestSupport.TERMINAL_ID, PosAppsProperties.getPsRegisterId());
        assertNotNull(node(container, "amountLabel"), "the PaymentSense screen is shown");
        TestSupport.waitFor("the sale", () -> AppContext.getPaymentResult() != null);
    }

    @Test
    void paymentSenseConfigShowsAFailedSave() throws Exception {
        TestSupport.settings("userName", "merchant@example.com");
        ScreenController container = show("PaymentSenseConfig", null);
        type(container, "psTerminalAddress", terminal.address());
        type(container, "psAuthKey", TestSupport.API_KEY);
        type(container, "psRegisterId", TestSupport.TERMINAL_ID);
        // A folder that does not exist makes the save fail, which the screen reports in the hint.
        // The closing settings() call sets the usual file path again so later tests do not inherit
        // the broken one.
        PosAppsProperties.setFileName(outbox.resolve("missing/folder/PosApps.properties").toString());
        press(container, "save");
        assertEquals("An error occurred. Please contact support!", text(container, "hintLabel"));
        TestSupport.settings();
    }

    @Test
    void emailSendsTheReceiptAndClosesTheWindow() throws Exception {
        TestSupport.settings("userName", "merchant@example.com", "password", Utilities.encrypt("posapps"),
                "receipt-template", "Printer.Ticket", "customer-api-endpoint", cloud.customerEndpoint());
        TicketInfo ticket = new TicketInfo(List.of(new TicketLineInfo("P-1", "Flat white", 2, 2.50, 0.20)),
                new CustomerInfoExt("Ada", "Lovelace", "ada@example.com"));
        new PosApps().init(ticket, TestSupport.DB_URL, "pos", "pos", null, "Email");
        // A real dialog, not yet shown. After the send the test shows it and waits until it is no
        // longer displayable, that is, disposed by the screen.
        JDialog window = new JDialog();
        ScreenController container = show("Email", window);
        assertEquals("ada@example.com", text(container, "emailAddress"));

        // The screen's check refuses this address; the check further down confirms no mail file
        // was written for it.
        type(container, "emailAddress", "ada@example");
        press(container, "send");
        assertEquals("Please enter a valid email address", text(container, "hintLabel"));

        type(container, "emailAddress", "ada.l@example.com");
        press(container, "send");
        assertEquals("Receipt sent to ada.l@example.com", text(container, "hintLabel"));
        // The service saves each mail as a file whose name ends in the recipient address and .txt.
        List<Path> sent = Files.list(outbox).filter(p -> p.toString().endsWith("ada.l@example.com.txt")).collect(Collectors.toList());
        assertEquals(1, sent.size());
        String mail = Files.readString(sent.get(0));
        assertTrue(mail.contains("From: merchant@example.com"), mail);
        assertTrue(mail.contains("Dear Ada Lovelace"), mail);
        assertTrue(mail.contains("2 x Flat white @ £3.00 = £6.00 (tax £1.00)"), mail);
        assertFalse(Files.list(outbox).anyMatch(p -> p.toString().endsWith("ada@example.txt")));
        window.setVisible(true);
        TestSupport.waitFor("the window to close", () -> !window.isDisplayable());
    }

    @Test
    void paymentSenseShowsTheResultAndKeepsIt() throws Exception {
        terminalSettings(terminal.address(), TestSupport.API_KEY, TestSupport.TERMINAL_ID);
        // 12.5 is shown as £12.50. The sale starts when the screen loads, with no button pressed.
        AppContext.cardPaymentAmount = 12.5;
        ScreenController container = show("PaymentSense", null);
        assertEquals("Card payment: £12.50", text(container, "amountLabel"));
        TestSupport.waitFor("the sale", () -> AppContext.getPaymentResult() != null);
        assertEquals("SUCCESSFUL", AppContext.getPaymentResult().getTransactionResult());
        assertEquals(6, AppContext.getPaymentResult().getAuthCode().length());
        // The result label fills in only after the sale, so it is polled. The progress label then
        // keeps the last terminal state and stays visible by default.
        TestSupport.waitFor("the result shown", () -> call(() -> text(container, "resultLabel")).contains("auth code"));
        assertEquals("TRANSACTION_FINISHED", text(container, "progressLabel"));
        assertTrue(TestSupport.fx(() -> container.lookup("#progressLabel").isVisible()));

        // With hide-payment-processing true, a fresh screen hides the progress label.
        terminalSettings(terminal.address(), TestSupport.API_KEY, TestSupport.TERMINAL_ID, "hide-payment-processing", "true");
        ScreenController hidden = show("PaymentSense", null);
        assertFalse(TestSupport.fx(() -> hidden.lookup("#progressLabel").isVisible()));
    }

    @Test
    void paymentSenseShowsWhatWentWrong() throws Exception {
        // Each row gives address, key, terminal id and the hint expected: a refused key, an
        // unknown terminal id and an address where no terminal answers. Each must leave no payment
        // result.
        String[][] cases = {
            {terminal.address(), "wrong-key", TestSupport.TERMINAL_ID, "The terminal refused the API key"},
            {terminal.address(), TestSupport.API_KEY, "OTHER", "The terminal id is not known"},
            {"http://localhost:9", TestSupport.API_KEY, TestSupport.TERMINAL_ID, "The terminal cannot be reached"},
        };
        for (String[] c : cases) {
            terminalSettings(c[0], c[1], c[2]);
            ScreenController container = show("PaymentSense", null);
            TestSupport.waitFor(c[3], () -> c[3].equals(call(() -> text(container, "hintLabel"))));
            assertEquals(null, AppContext.getPaymentResult());
        }
    }

    @Test
    void endOfDayShowsTheTerminalsReport() throws Exception {
        terminalSettings(terminal.address(), TestSupport.API_KEY, TestSupport.TERMINAL_ID);
        ScreenController container = show("PaymentSenseEOD", null);
        // The report is printed as key: value lines and polled until salesCount appears; the
        // progress label then holds the final report state.
        TestSupport.waitFor("the report", () -> call(() -> text(container, "report")).contains("salesCount"));
        assertTrue(text(container, "report").contains("reportType: END_OF_DAY"));
        assertEquals("REPORT_FINISHED", text(container, "progressLabel"));
    }

    interface Check<T> {
        /**
         * Like Callable: a value getter that may throw. call wraps it so it can run inside
         * waitFor's BooleanSupplier.
         */
        T get() throws Exception;
    }

    static <T> T call(Check<T> check) {
        try {
            return check.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
