/*
 * Reads and overwrites the script stored in the resources row named 'Ticket.Close', connecting
 * through JDBC with the URL, user and password held in AppContext. isPosAppsInstalled reports
 * whether the stored text mentions PosApps. installPosAppsScript writes a script that calls
 * PosApps.init with the "Email" screen before showing a cash-change dialog, and installBasicScript
 * writes the same script without that hook. Each method opens a new connection into a shared field
 * and closes it in finally. SQL errors are logged and reported by returning false.
 */
package uk.co.gallenix.a;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.gallenix.common.AppContext;

public class DbTicketCloseScripts implements TicketCloseScripts {

    private static final Logger logger = LoggerFactory.getLogger(DbTicketCloseScripts.class);

    /**
     * These fields are overwritten by every call, so one instance must not run methods
     * concurrently; only the connection is closed explicitly.
     */
    private Connection connection = null;
    private Statement statement = null;
    private PreparedStatement preparedStatement = null;


    // Installed when the Ticket.Close script contains a reference to PosApps
    @Override
    public final Boolean isPosAppsInstalled() {

        // Stays false when no Ticket.Close row exists or when any SQL error occurs.
        Boolean isInstalled = false;

        try {

            // Only the URL and user are logged, never the password.
            logger.debug(AppContext.dbURL + " " + AppContext.dbUser);

            connection = DriverManager.getConnection(AppContext.dbURL,AppContext.dbUser,AppContext.dbPassword);

            if (connection == null) {
                logger.info("No connection to DB :(");
            }

            statement = connection.createStatement();
            // Only the first row returned is examined.
            ResultSet rs = statement.executeQuery("SELECT content FROM resources WHERE name ='Ticket.Close'");


            if (rs.next()) {

                // JDBC column labels are case-insensitive, so "CONTENT" matches the lower-case
                // column in the query.
                Blob blob = rs.getBlob("CONTENT");
                int blobLength = (int) blob.length();
                // Blob positions in JDBC start at 1; the length is cast to int, which limits a
                // read to about 2 GB.
                byte[] blobAsBytes = blob.getBytes(1, blobLength);
                // The bytes are decoded with the platform default charset, matching the getBytes
                // used when the script is written.
                String val = new String(blobAsBytes);


                // This is a plain substring test, so any occurrence of "PosApps" anywhere in the
                // script, even in a comment, counts as installed.
                if (val.contains("PosApps")) {
                    isInstalled = true;
                } else {
                    isInstalled = false;
                }
            }

        } catch(SQLException e) {

            logger.error("DB error ");
            logger.error(e.getMessage());
        } finally {
            closeConnection();
        }

        return(isInstalled);
    }

    @Override
    public final Boolean installPosAppsScript() {

        Boolean isCompleted = false;

        try {

            connection = DriverManager.getConnection(AppContext.dbURL,AppContext.dbUser,AppContext.dbPassword);

            // The update touches every row named Ticket.Close; if none exists, nothing is written.
            preparedStatement = connection.prepareStatement("UPDATE resources SET content = ? WHERE NAME = 'Ticket.Close'");
            Blob blob = connection.createBlob();


            // The script uses ticket, dbURL, dbUser and dbPassword without declaring them, so
            // whatever runs it must supply those names. It picks the window named "frame0" as root
            // and passes it to PosApps.init. It then shows the change in a dialog on a separate
            // thread when the first payment is cash, and restores the option-pane button font.
            String code =
                    "import java.awt.Font;\n" +
                    "import javax.swing.plaf.FontUIResource;\n" +
                    "import com.openbravo.pos.payment.PaymentInfo;\n" +
                    "import javax.swing.JOptionPane;\n" +
                    "import javax.swing.JDialog;\n" +
                    "import uk.co.gallenix.PosApps;\n" +
                    "import java.awt.Window;\n" +
                    "\n" +
                    "\n" +
                    "\n" +
                    "Window rootWindow ;\n" +
                    " \n" +
                    "Window[] allWindows = Window.getWindows();\n" +
                    " \n" +
                    "for (int i=0 ; i < allWindows.length; i++){\n" +
                    "    if (allWindows[i].getName().equals(\"frame0\")){\n" +
                    "                 rootWindow = (Window)allWindows[i];\n" +
                    "             }\n" +
                    "}\n" +
                    " \n" +
                    "PosApps posApps = new PosApps();\n" +
                    " \n" +
                    "posApps.init(ticket,dbURL,dbUser,dbPassword,rootWindow,\"Email\");\n" +
                    "\n" +
                    "\n" +
                    "\n" +
                    "boolean isCash = false;\n" +
                    "String change = \"\";\n" +
                    "PaymentInfo p = ticket.payments.getFirst();\n" +
                    "\n" +
                    "if (\"cash\".equals(p.getName())) {\n" +
                    "    isCash = true;\n" +
                    "    change = p.printChange();\n" +
                    "}\n" +
                    "\n" +
                    "// Get details of the original font before we change it otherwise all dialogboxes will use new settings\n" +
                    "JOptionPane pane = new JOptionPane();\n" +
                    "Font originalFont=pane.getFont();\n" +
                    "\n" +
                    "UIManager.put(\"OptionPane.buttonFont\", new FontUIResource(new Font(\"ARIAL\",Font.PLAIN,20)));\n" +
                    "message = \"Change: \" + change;\n" +
                    " JLabel FontText = new JLabel(message);\n" +
                    " FontText.setFont (new Font ( \"Arial\", Font.BOLD, 36) );\n" +
                    "\n" +
                    "if(isCash) {\n" +
                    "     JOptionPane pane = new JOptionPane();\n" +
                    "     pane.setMessage(FontText);\n" +
                    "     pane.setPreferredSize( new Dimension(450,150));\n" +
                    "     JDialog dialog = pane.createDialog(\"Cash payment\");\n" +
                    "    new Thread(new Runnable() {\n" +
                    "         void run() {\n" +
                    "            dialog.show();\n" +
                    "        }\n" +
                    "    }).start();\n" +
                    "}\n" +
                    "\n" +
                    "// Return to default settings\n" +
                    "UIManager.put(\"OptionPane.buttonFont\", new FontUIResource(new Font(originalFont.getName(),originalFont.getStyle(),originalFont.getSize())));";

            // Encoded with the platform default charset, so the text read back by
            // isPosAppsInstalled decodes the same way.
            blob.setBytes(1, code.getBytes());

            preparedStatement.setBlob(1, blob);
            preparedStatement.executeUpdate();

            // Set once executeUpdate returns, whatever row count it reports, so true does not
            // prove a row was changed.
            isCompleted = true;

        } catch(SQLException e) {

            logger.error("DB error ");
            logger.error(e.getMessage());
        } finally {
            closeConnection();
        }

        return isCompleted;
    }

    @Override
    public final Boolean installBasicScript() {

        Boolean isCompleted = false;

        try {

            connection = DriverManager.getConnection(AppContext.dbURL,AppContext.dbUser,AppContext.dbPassword);

            // Overwrites the same row as installPosAppsScript, so calling this removes the PosApps
            // hook.
            preparedStatement = connection.prepareStatement("UPDATE resources SET content = ? WHERE NAME = 'Ticket.Close'");
            Blob blob = connection.createBlob();


            // The same script as installPosAppsScript without the window lookup and the
            // PosApps.init call. Because this text never contains "PosApps", isPosAppsInstalled
            // returns false after it is installed.
            String code =

            "import java.awt.Font;\n" +
                    "import javax.swing.plaf.FontUIResource;\n" +
                    "import com.openbravo.pos.payment.PaymentInfo;\n" +
                    "import javax.swing.JOptionPane;\n" +
                    "import javax.swing.JDialog;\n" +
                    "\n" +
                    "\n" +
                    "boolean isCash = false;\n" +
                    "String change = \"\";\n" +
                    "PaymentInfo p = ticket.payments.getFirst();\n" +
                    "\n" +
                    "if (\"cash\".equals(p.getName())) {\n" +
                    "    isCash = true;\n" +
                    "    change = p.printChange();\n" +
                    "}\n" +
                    "\n" +
                    "// Get details of the original font before we change it otherwise all dialogboxes will use new settings\n" +
                    "JOptionPane pane = new JOptionPane();\n" +
                    "Font originalFont=pane.getFont();\n" +
                    "\n" +
                    "UIManager.put(\"OptionPane.buttonFont\", new FontUIResource(new Font(\"ARIAL\",Font.PLAIN,20)));\n" +
                    "message = \"Change: \" + change;\n" +
                    " JLabel FontText = new JLabel(message);\n" +
                    " FontText.setFont (new Font ( \"Arial\", Font.BOLD, 36) );\n" +
                    "\n" +
                    "if(isCash) {\n" +
                    "     JOptionPane pane = new JOptionPane();\n" +
                    "     pane.setMessage(FontText);\n" +
                    "     pane.setPreferredSize( new Dimension(450,150));\n" +
                    "     JDialog dialog = pane.createDialog(\"Cash payment\");\n" +
                    "    new Thread(new Runnable() {\n" +
                    "         void run() {\n" +
                    "            dialog.show();\n" +
                    "        }\n" +
                    "    }).start();\n" +
                    "}\n" +
                    "\n" +
                    "// Return to default settings\n" +
                    "UIManager.put(\"OptionPane.buttonFont\", new FontUIResource(new Font(originalFont.getName(),originalFont.getStyle(),originalFont.getSize())));";

            blob.setBytes(1, code.getBytes());

            preparedStatement.setBlob(1, blob);
            preparedStatement.executeUpdate();

            // As in installPosAppsScript, success means only that the update ran without an
            // SQLException.
            isCompleted = true;

        } catch(SQLException e) {

            logger.error("DB error ");
            logger.error(e.getMessage());
        } finally {
            closeConnection();
        }

        return isCompleted;
    }

    // Closing the connection also closes its statements and result sets
    private void closeConnection() {
        try {
            // The field is null only before the first connection is opened; closing an already
            // closed JDBC connection has no effect.
            if (connection != null) {
                connection.close();
            }
        } catch(SQLException e) {
            logger.error(e.getMessage());
        }
    }

}
