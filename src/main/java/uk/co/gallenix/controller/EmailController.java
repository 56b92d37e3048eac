/*
 * Controls the emailed-receipt screen and pre-fills the address from the shared context. On send
 * it checks the address, builds the receipt request from the stored merchant settings, the
 * customer and the receipt lines, and posts it to the cloud receipt service. The hint label
 * reports each outcome. Only a 200 answer leads on to closing the window, two seconds later,
 * through the screen container.
 */
package uk.co.gallenix.controller;

import a.ScreenAware;
import a.ScreenController;

import java.io.IOException;
import java.net.URL;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.domain.Customer;

public class EmailController implements ScreenAware, Initializable {

	private static final Logger log = LoggerFactory.getLogger(EmailController.class);

	public ScreenController controller;

	@FXML
	public TextField emailAddress;

	@FXML
	public Button send;

	@FXML
	public Label hintLabel;

	@Override
	public void setScreenParent(ScreenController screenParent) {
		controller = screenParent;
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		emailAddress.setText(AppContext.getCustomerEmail());
	}

	// Sends the ticket's receipt to the address through the posApps cloud, then closes the window
	@FXML
	public void sendReceipt(ActionEvent e) {

		String address = emailAddress.getText();

		if (!Utilities.isValidEmailAddress(address)) {
			hintLabel.setText("Please enter a valid email address");
			return;
		}

		// Reuses the context's customer when one is set, so its other details go with the receipt.
		// The entered address replaces its email, which also changes the shared object.
		Customer customer = AppContext.getCustomer() != null ? AppContext.getCustomer() : new Customer();
		customer.setEmailAddress(address.trim());

		// A LinkedHashMap keeps the keys in insertion order when the request is serialised to
		// JSON.
		Map<String, Object> receipt = new LinkedHashMap<>();
		receipt.put("merchantUser", PosAppsProperties.getUserName());
		receipt.put("merchantPassword", PosAppsProperties.getPassword());
		receipt.put("template", PosAppsProperties.getReceiptTemplate());
		receipt.put("customer", customer);
		receipt.put("products", AppContext.getReceiptProducts());

		try {
			HttpResponse<String> response = Utilities.sendJson("POST", Utilities.cloudUrl("/receipt"), null, receipt);
			if (response.statusCode() == 200) {
				hintLabel.setText("Receipt sent to " + address.trim());
				// The pause runs on the JavaFX thread, so the success message stays visible before
				// close() disposes the window on the Swing thread.
				PauseTransition pause = new PauseTransition(Duration.seconds(2));
				pause.setOnFinished(done -> controller.close());
				pause.play();
			} else {
				hintLabel.setText("The receipt could not be sent (" + response.statusCode() + ")");
			}
		} catch (IOException | IllegalArgumentException ex) {
			log.error("posApps: receipt not sent: " + ex.getMessage());
			hintLabel.setText("The receipt could not be sent: posApps cannot be reached");
		}
	}
}
