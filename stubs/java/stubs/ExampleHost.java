// Example host: does the POS's part (brivaRo oPOS is not here) and no more. A main window named frame0 and one
// button per call that the POS's scripts make to posApps, with the POS database from stubs/pos-db.sh.
package stubs;

import com.openbravo.pos.customers.CustomerInfoExt;
import com.openbravo.pos.ticket.TicketInfo;
import com.openbravo.pos.ticket.TicketLineInfo;

import java.awt.Dialog;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import uk.co.gallenix.PosApps;
import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.payment.paymentsense.PaymentResult;

public class ExampleHost {

    static final String DB_URL = System.getProperty("pos.db.url", "jdbc:mariadb://localhost:3306/pos");
    static final String DB_USER = "pos";
    static final String DB_PASSWORD = "pos";
    static final String AUTH_KEY = "demo-key";

    public static void main(String[] args) {
        SwingUtilities.invokeLater(ExampleHost::show);
    }

    // The POS customer editor's record, laid out as Utilities reads it
    static Object[] customerRecord(String id, String firstName, String lastName, String email, String phone) {
        Object[] record = new Object[Utilities.CUSTOMER_PHONE + 1];
        record[Utilities.CUSTOMER_ID] = id;
        record[Utilities.CUSTOMER_FIRST_NAME] = firstName;
        record[Utilities.CUSTOMER_LAST_NAME] = lastName;
        record[Utilities.CUSTOMER_EMAIL] = email;
        record[Utilities.CUSTOMER_PHONE] = phone;
        return record;
    }

    private static void show() {
        JFrame frame = new JFrame("brivaRo oPOS (example host)");
        frame.setName("frame0");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setLayout(new GridLayout(0, 1, 4, 4));
        JLabel status = new JLabel("Ready");

        button(frame, "Close a ticket (Ticket.Close)", () -> {
            TicketInfo ticket = new TicketInfo(List.of(
                    new TicketLineInfo("P-100", "Flat white", 2, 2.50, 0.20),
                    new TicketLineInfo("P-200", "Croissant", 1, 1.75, 0.20),
                    new TicketLineInfo("P-300", "Orange juice", 3, 1.20, 0.0)),
                    new CustomerInfoExt("Ada", "Lovelace", "ada@example.com"));
            new PosApps().init(ticket, DB_URL, DB_USER, DB_PASSWORD, frame, "Email");
        });
        button(frame, "Card payment £12.50", () -> {
            JDialog payment = new JDialog(frame, "Payment", Dialog.ModalityType.APPLICATION_MODAL);
            JLabel result = new JLabel("Card: £12.50");
            JButton pay = new JButton("Pay by card");
            pay.addActionListener(e -> {
                PosApps.initPayment("PaymentSense", 12.50);
                PaymentResult paid = AppContext.getPaymentResult();
                result.setText(paid == null ? "No card payment" : "Card payment " + paid.getTransactionResult()
                        + ", transaction " + paid.getTransactionId() + ", auth code " + paid.getAuthCode());
            });
            payment.setLayout(new GridLayout(0, 1));
            payment.add(result);
            payment.add(pay);
            payment.setSize(700, 150);
            payment.setLocationRelativeTo(frame);
            payment.setVisible(true);
        });
        button(frame, "End of day", () -> PosApps.initEOD("PaymentSense", frame));
        button(frame, "Save customer C-1001", () -> {
            PosApps.createCustomer(AUTH_KEY, customerRecord("C-1001", "Grace", "Hopper", "grace@example.com", "0123"));
            status.setText("createCustomer C-1001 sent");
        });
        button(frame, "Update customer C-1001", () -> {
            PosApps.updateCustomer(AUTH_KEY, customerRecord("C-1001", "Grace", "Hopper", "grace.h@example.com", "0456"));
            status.setText("updateCustomer C-1001 sent");
        });
        button(frame, "Delete customer C-1001", () -> {
            PosApps.deleteCustomer(AUTH_KEY, customerRecord("C-1001", "Grace", "Hopper", null, null));
            status.setText("deleteCustomer C-1001 sent");
        });
        button(frame, "Customer updates", () -> {
            // the POS hands its database settings to posApps, as its Ticket.Close script does
            AppContext.setDbURL(DB_URL);
            AppContext.setDbUser(DB_USER);
            AppContext.setDbPassword(DB_PASSWORD);
            PosApps.getCustomerUpdates(AUTH_KEY);
            status.setText("getCustomerUpdates started");
        });
        frame.add(status);
        frame.setSize(420, 400);
        frame.setVisible(true);
    }

    private static void button(JFrame frame, String text, Runnable call) {
        JButton button = new JButton(text);
        button.addActionListener(e -> call.run());
        frame.add(button);
    }
}
