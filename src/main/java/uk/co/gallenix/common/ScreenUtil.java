package uk.co.gallenix.common;

import a.ScreenController;

import java.awt.Dialog;
import java.awt.Window;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

import uk.co.gallenix.controller.PosAppsProperties;

/**
 * Opens the posApps window: a modal dialog over the POS window holding the screen container.
 */
public class ScreenUtil {

    // Shows the first screen and returns when the window is closed
    public void initAndShowGUI(Window rootWindow) {
        Platform.setImplicitExit(false);
        JDialog dialog = new JDialog(rootWindow, "posApps", Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JFXPanel panel = new JFXPanel();
        dialog.setContentPane(panel);
        dialog.setSize(640, 480);
        dialog.setLocationRelativeTo(rootWindow);
        String firstScreen = getFirstScreen();
        Platform.runLater(() -> {
            ScreenController container = new ScreenController(dialog);
            container.loadScreen(firstScreen);
            panel.setScene(new Scene(container));
        });
        dialog.setVisible(true);
    }

    // The POS dialog showing now (the payment dialog), or null
    public Window getPaymentWindow(Window[] windows) {
        Window paymentWindow = null;
        for (Window window : windows) {
            if (window instanceof Dialog && window.isShowing()) {
                paymentWindow = window;
            }
        }
        return paymentWindow;
    }

    // Registration until a posApps user is stored; the terminal settings before a PaymentSense payment
    // when they are missing; else the screen the POS asked for
    public static String getFirstScreen() {
        if (PosAppsProperties.getUserName() == null) {
            return "Registration";
        }
        if ("PaymentSense".equals(AppContext.getInitScreen()) && (PosAppsProperties.getPsPaymentTerminalAddress() == null
                || PosAppsProperties.getPsAuthKey() == null || PosAppsProperties.getPsRegisterId() == null)) {
            return "PaymentSenseConfig";
        }
        return AppContext.getInitScreen();
    }
}
