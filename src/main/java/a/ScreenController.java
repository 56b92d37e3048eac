package a;

import java.awt.Window;
import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.gallenix.common.AppContext;

/**
 * The posApps window's content: shows one screen at a time, a view from uk/co/gallenix/view/{name}.fxml
 * joined to its controller.
 */
public class ScreenController extends StackPane {

    private static final Logger logger = LoggerFactory.getLogger(ScreenController.class);

    private final Window window;

    public ScreenController(Window window) {
        this.window = window;
    }

    public void loadScreen(String name) {
        FXMLLoader loader = new FXMLLoader(ScreenController.class.getResource("/uk/co/gallenix/view/" + name + ".fxml"));
        try {
            Parent screen = loader.load();
            if (loader.getController() instanceof ScreenAware) {
                ((ScreenAware) loader.getController()).setScreenParent(this);
            }
            getChildren().setAll(screen);
        } catch (IOException | IllegalStateException e) {
            logger.error("posApps: cannot load screen " + name, e);
        }
    }

    public void showScreen(String name) {
        loadScreen(name);
    }

    // The provider's screen becomes the one that takes the payment
    public void selectPaymentProvider(String provider) {
        AppContext.setInitScreen(provider);
    }

    // Closes the posApps window, giving the POS back its control
    public void close() {
        if (window != null) {
            SwingUtilities.invokeLater(window::dispose);
        }
    }
}
