/*
 * Static holder for the state that passes between the POS and the screens: database connection
 * details, the amount to charge, the screen to open, the ticket and its receipt lines, the
 * customer, and the last payment result. There is one context per process, and each set replaces
 * the previous value. A screen therefore reads whatever was stored last, possibly by an earlier
 * payment.
 */
package uk.co.gallenix.common;

import com.openbravo.pos.ticket.TicketInfo;

import java.util.List;

import uk.co.gallenix.domain.Customer;
import uk.co.gallenix.domain.ReceiptProduct;
import uk.co.gallenix.payment.paymentsense.PaymentResult;

/**
 * What the POS handed to posApps and what the screens share: set by PosApps, read by the screens and the
 * POS database access, and the last card payment's result for the POS to read.
 */
public class AppContext {

    /**
     * The database details are public and also have setters; the customer import reads these
     * fields directly to open its JDBC connection.
     */
    public static String dbURL;
    public static String dbUser;
    public static String dbPassword;

    /**
     * Amount in pounds for the card payment screen, which rounds it to pence; as a boxed Double it
     * stays null until set.
     */
    public static Double cardPaymentAmount;

    /**
     * Name of the view to open. The screen-opening code checks it against the terminal settings
     * before using it, and choosing a payment provider overwrites it.
     */
    private static String initScreen;
    private static TicketInfo ticketInfo;
    private static List<ReceiptProduct> receiptProducts;
    private static String customerEmail;
    private static Customer customer;
    private static String systemUserEmail;
    private static PaymentResult paymentResult;

    public static void setDbURL(String dbURL) {
        AppContext.dbURL = dbURL;
    }

    public static void setDbUser(String dbUser) {
        AppContext.dbUser = dbUser;
    }

    public static void setDbPassword(String dbPassword) {
        AppContext.dbPassword = dbPassword;
    }

    public static String getInitScreen() {
        return initScreen;
    }

    public static void setInitScreen(String initScreen) {
        AppContext.initScreen = initScreen;
    }

    public static void setTicketInfo(TicketInfo ticketInfo) {
        AppContext.ticketInfo = ticketInfo;
    }

    public static List<ReceiptProduct> getReceiptProducts() {
        return receiptProducts;
    }

    public static void setReceiptProducts(List<ReceiptProduct> receiptProducts) {
        AppContext.receiptProducts = receiptProducts;
    }

    public static String getCustomerEmail() {
        return customerEmail;
    }

    public static void setCustomerEmail(String customerEmail) {
        AppContext.customerEmail = customerEmail;
    }

    public static Customer getCustomer() {
        return customer;
    }

    public static void setCustomer(Customer customer) {
        AppContext.customer = customer;
    }

    public static void setSystemUserEmail(String systemUserEmail) {
        AppContext.systemUserEmail = systemUserEmail;
    }

    public static PaymentResult getPaymentResult() {
        return paymentResult;
    }

    public static void setPaymentResult(PaymentResult paymentResult) {
        AppContext.paymentResult = paymentResult;
    }
}
