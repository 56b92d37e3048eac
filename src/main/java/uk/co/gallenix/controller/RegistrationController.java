/*
 * Backs the JavaFX login screen. A successful login saves the user's email, encoded password and
 * receipt defaults to the properties file, then moves to the start screen. It also sends password
 * reminders, opens a web page in the browser, and switches between two ticket close scripts
 * through a checkbox whose selected state means the posApps script is not installed.
 */
package uk.co.gallenix.controller;

import a.ScreenAware;
import a.ScreenController;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.gallenix.a.DbTicketCloseScripts;
import uk.co.gallenix.a.TicketCloseScripts;
import uk.co.gallenix.b.UserLookup;
import uk.co.gallenix.common.AppContext;
import uk.co.gallenix.common.Utilities;
import uk.co.gallenix.domain.SystemUser;

public class RegistrationController implements ScreenAware, Initializable {
	
	private static final Logger log = LoggerFactory.getLogger(RegistrationController.class);

	/**
	 * Set by setScreenParent, which must run before a successful login because the login uses it
	 * to change screens.
	 */
	public ScreenController controller;

	@FXML
	public TextField emailLogin;
	
	@FXML
	public PasswordField passwordLogin;
	
	@FXML
	public Button login;

	@FXML
	public GridPane messagePane;
	
	@FXML
	public Label hintLabel;
	
	@FXML
	public Button register;
	
	@FXML
	public Hyperlink passwordSend;
	
	@FXML 
	public CheckBox disable;
	
	
	public static String SUCCESS = "success";
	public static String FAIL = "fail";
	
	public Boolean firstNameComplete = false;
	public Boolean lastNameComplete = false;
	public Boolean emailAddressComplete = false;
	public Boolean passwordComplete = false;
	public Boolean passwordCheckComplete = false;
	public Boolean termsComplete = false;
	
	TicketCloseScripts resourceDao = new DbTicketCloseScripts();

	@Override
	public void setScreenParent(ScreenController screenParent) {
		controller = screenParent;
	}

	public void sendPassword(ActionEvent e) {
		
		// The format is checked before any lookup, so an invalid address never reaches UserLookup.
		if(Utilities.isValidEmailAddress(emailLogin.getText())) {
			hintLabel.setText("Please check your posApps account details");
			UserLookup.sendPasswordReminder(emailLogin.getText());
		}else {
			hintLabel.setText("Please enter a valid email adddress");
		}
		
	}
	
	@FXML
	public void getRegistration(ActionEvent e) {
		String url = "https://vendor.example";

        // Without browse support the page is opened through an xdg-open command instead, and the
        // method returns without reaching the desktop branch.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {//check if Desktop is supported by Platform or not
        	
        	log.info("Desktop NOT supported!");
            
        	Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec("xdg-open " + url);
            } catch (IOException ex) {
                log.error(ex.getMessage());
            }
            return;
        } else {
        	
        	log.info("Desktop supported!");
        	
        	Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(new URI(url));
            } catch (IOException | URISyntaxException ex) {
                ex.printStackTrace();
            }
        }
		
	}
	
	@FXML
	public void checkEmail(MouseEvent e) {

	}

	@FXML
	public void validatePassword(KeyEvent e) {

	}

	@FXML
	public void validateSecondPassword(KeyEvent e) {

	}

	@FXML
	public void acceptTerms(ActionEvent e) {
		
	}

	
	
	@FXML
	public void getLogin(ActionEvent e) {
		
		// findUser receives the plain password; only after a match is the value from
		// Utilities.encrypt saved in its place.
		SystemUser systemUser = UserLookup.findUser(this.emailLogin.getText(),this.passwordLogin.getText());
		
		if(systemUser!=null) {
			String md5Hash = Utilities.encrypt(this.passwordLogin.getText());
			
			AppContext.setSystemUserEmail(this.emailLogin.getText());
			
			// These setters only stage values. setProperties must follow them because it reads the
			// staged fields, and it needs both user name and password set.
			PosAppsProperties.setUserName(this.emailLogin.getText());
			PosAppsProperties.setPassword(md5Hash);
			PosAppsProperties.setReceiptTemplate("Printer.Ticket");
			PosAppsProperties.setReceiptsEnabled(true);
			
			PosAppsProperties.setProperties();
			
			controller.showScreen(AppContext.getInitScreen());
		}else {
			hintLabel.setText("No user found with details entered !");
		}
		
	}
	
	@FXML
	public void checkLoginEmail(MouseEvent e) {

	}

	
	@FXML
	public void validateLoginPassword(KeyEvent e) {
		// Any key event in the field enables the login button, and nothing here disables it again.
		login.setDisable(false);
	}
	
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
		// The checkbox is selected when the posApps script is reported absent, matching
		// toggleDigitalReceipts, where a selected box installs the basic script.
		if(resourceDao.isPosAppsInstalled()) {
			
			disable.setSelected(false);
			
		}else {
			disable.setSelected(true);
		}
	
	}
	
	/**
	 * Returns null for null, the check image for SUCCESS, and the delete image for any other text,
	 * including FAIL.
	 */
	@SuppressWarnings("unused")
	public Image getImageType(String type) {
		Image image = null;
		if(type == null) {
			return null;
		}else{
			if(type.equals(SUCCESS)) {
				image = new Image("/uk/co/gallenix/view/images/check_32.png");
			}else {
				image = new Image("/uk/co/gallenix/view/images/delete_32.png");
			}
		}
		return image;
	}
	
	@SuppressWarnings("unused")
	public void toggleRegisterButton() {
		
		// The button is enabled only when all four flags are true; firstNameComplete and
		// lastNameComplete are not consulted.
		if(!(emailAddressComplete && passwordComplete && passwordCheckComplete && termsComplete)) {
			register.setDisable(true);
		}else {
			register.setDisable(false);
		}
	}
	
	/**
	 * A selected box installs the basic script and a cleared one installs the posApps script;
	 * either change takes effect only after a restart, as the hint says.
	 */
	public void toggleDigitalReceipts(ActionEvent e) {
		
        if (disable.isSelected()) {
        	
        	resourceDao.installBasicScript();
        	hintLabel.setText("Please restart brivaRo oPOS");
        }
        else {
        	resourceDao.installPosAppsScript();
        	hintLabel.setText("Please restart brivaRo oPOS");
        }
	
		
	}
}
