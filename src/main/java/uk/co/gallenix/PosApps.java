/*
 * Entry points that a point-of-sale host calls to open screens and to sync customers. init copies
 * the database credentials, the screen name and the ticket into AppContext's static state. For the
 * "Email" screen it also turns the ticket lines and the customer into receipt records, then queues
 * the GUI on the Swing event thread. initEOD and initPayment set the screen name and show the GUI
 * directly on the calling thread. The customer methods do nothing unless the customer API is
 * enabled; when it is, they forward to the outbound service or start the inbound one on its own
 * thread.
 */
package uk.co.gallenix;

import com.openbravo.pos.customers.CustomerInfoExt;
import com.openbravo.pos.ticket.TicketInfo;
import com.openbravo.pos.ticket.TicketLineInfo;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.ScreenUtil;
import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.controller.PosAppsProperties;
import uk.co.gallenix.customer.inbound.CustomerServiceInbound;
import uk.co.gallenix.customer.outbound.CustomerServiceOutbound;
import uk.co.gallenix.domain.Customer;
import uk.co.gallenix.domain.ReceiptProduct;

public class PosApps {

    private static final Logger logger = LoggerFactory.getLogger(PosApps.class);


    public PosApps() {
        // With implicit exit off, the JavaFX runtime stays alive after its last window closes, so
        // later calls in the same process can open screens again.
        Platform.setImplicitExit(false);
    }

    /**
     * ticketInfo is typed Object but must be a TicketInfo, or the casts below throw
     * ClassCastException; initScreen must be non-null because equals is called on it.
     */
    public void init(Object ticketInfo, String dbURL, String dbUser, String dbPassword, Window rootWindow, String initScreen) {

        ScreenUtil screenUtil = new ScreenUtil();

        AppContext.setDbURL(dbURL);
        AppContext.setDbUser(dbUser);
        AppContext.setDbPassword(dbPassword);
        AppContext.setInitScreen(initScreen);

        AppContext.setTicketInfo((TicketInfo) ticketInfo);
        Utilities.printTicket((TicketInfo) ticketInfo);

        if (initScreen.equals("Email")) {

            logger.debug("Printing ticket to file");

            TicketInfo ticket = (TicketInfo) ticketInfo;
            CustomerInfoExt cstmr = ticket.getCustomer();


            logger.debug("***** Products ! *********");
            List<TicketLineInfo> products = ticket.getLines();
            List<ReceiptProduct> receiptProducts = new ArrayList<>();

            for (TicketLineInfo t : products) {

                ReceiptProduct receiptProduct = new ReceiptProduct();
                receiptProduct.setProductId(t.getProductID());
                receiptProduct.setProductName(t.printName());
                receiptProduct.setQuantity(t.printMultiply());
                // Each print value is assumed to start with a one-character currency symbol:
                // "£2.50" gives "2.50" here and "£" as the symbol below. An empty string makes
                // substring throw StringIndexOutOfBoundsException.
                receiptProduct.setReceiptTax(t.printTax().substring(1));
                receiptProduct.setReceiptTotal(t.printValue().substring(1));
                receiptProduct.setNetUnitPrice(t.printPrice().substring(1));
                receiptProduct.setGrossUnitPrice(t.printPriceTax().substring(1));
                receiptProduct.setCurrencySymbol(t.printPrice().substring(0,1));

                receiptProducts.add(receiptProduct);

            }

            AppContext.setReceiptProducts(receiptProducts);


            // The customer is recorded only when both the customer and its email are present;
            // otherwise only the email is set, to null.
            if (cstmr != null && cstmr.getCemail() != null) {
                AppContext.setCustomerEmail(cstmr.getCemail());

                Customer customer = new Customer();
                customer.setFirstName(cstmr.getFirstname());
                customer.setLastName(cstmr.getLastname());
                customer.setEmailAddress(cstmr.getCemail());

                AppContext.setCustomer(customer);
            } else {
                AppContext.setCustomerEmail(null);
            }
        }

        // Showing the screen is deferred to the Swing event thread, so init returns before the GUI
        // appears.
        SwingUtilities.invokeLater(new ScreenInitTask(this,screenUtil,rootWindow));

    }

    /**
     * Runs only when the payment terminal address, auth key and register id are all configured.
     * The screen name gets "EOD" appended, so "Card" becomes "CardEOD".
     */
    public static void initEOD(String initScreen, Window rootWindow) {

        if (PosAppsProperties.getPsPaymentTerminalAddress() != null && PosAppsProperties.getPsAuthKey() != null && PosAppsProperties.getPsRegisterId() != null) {

            logger.info("posApps: Initializing End of Day: " + initScreen);

            ScreenUtil screenUtil = new ScreenUtil();

            AppContext.setInitScreen(initScreen+"EOD");
            screenUtil.initAndShowGUI(rootWindow);

        } else {
            logger.info("posApps: No EOD processor configured ");
        }
    }

    public static void initPayment(String initScreen, Double cardPaymentAmount) {

        logger.info("1. Initializing Payment: " + initScreen);

        ScreenUtil screenUtil = new ScreenUtil();
        AppContext.setInitScreen(initScreen);
        // The amount goes into a public static field, which is shared by every later reader of
        // AppContext.
        AppContext.cardPaymentAmount = cardPaymentAmount;
        Window rootWindow = screenUtil.getPaymentWindow(Window.getWindows());


        // ScreenUtil may find no payment window; the null is only skipped in logging and is still
        // passed to initAndShowGUI.
        if (rootWindow != null) {
            logger.debug("Window Retrieved : " + rootWindow.getClass() + " : " + rootWindow.getName());
        }


        screenUtil.initAndShowGUI(rootWindow);
    }

    /**
     * attributes is converted by Utilities into the service's customer form; nothing is sent when
     * the customer API is off.
     */
    public static void createCustomer(String posAppsAuthKey, Object[] attributes) {

        if (PosAppsProperties.isCustomerApiEnabled()) {
            CustomerServiceOutbound csOut = new CustomerServiceOutbound();
            csOut.createCustomer(posAppsAuthKey, Utilities.toPosAppsCustomer(attributes));
        }

    }

    public static void updateCustomer(String posAppsAuthKey, Object[] attributes) {
        if (PosAppsProperties.isCustomerApiEnabled()) {
            CustomerServiceOutbound csOut = new CustomerServiceOutbound();
            csOut.updateCustomer(posAppsAuthKey, Utilities.toPosAppsCustomer(attributes));
        }
    }

    public static void deleteCustomer(String posAppsAuthKey, Object[] attributes) {
        if (PosAppsProperties.isCustomerApiEnabled()) {
            // The id is read from the slot at Utilities.CUSTOMER_ID and must be a String, or the
            // cast throws.
            String customerId = (String) attributes[Utilities.CUSTOMER_ID];
            CustomerServiceOutbound csOut = new CustomerServiceOutbound();
            csOut.deleteCustomer(posAppsAuthKey, customerId);
        }
    }

    public static void getCustomerUpdates(String posAppsAuthKey) {
        if (PosAppsProperties.isCustomerApiEnabled()) {
            // Each call starts a new thread, so repeated calls run several inbound workers at
            // once.
            Thread t = new Thread(new CustomerServiceInbound(posAppsAuthKey));
            t.start();
        }
    }

    /**
     * Has no launch logic; it only logs where to find run instructions.
     */
    public static void main(String[] args) {
        logger.info("Please go to http://vendor-site.example for instructions in how to run posApps");
    }

}
