/*
 * Keeps the till's settings in a properties file under the user's home folder, with a static
 * setter and getter for each setting. Setters only stage a value in a static field, and nothing
 * reaches disk until setProperties copies the staged fields into the shared Properties object and
 * stores it to FILE_NAME. Getters instead call getProperties, which rereads the file on every
 * call, so a getter does not see a value that was set but not yet saved. All state is static and
 * shared by every caller.
 */
package uk.co.gallenix.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosAppsProperties {

	private static final Logger log = LoggerFactory.getLogger(PosAppsProperties.class);
	
	private static String userName;
	private static String password;
	
	/**
	 * Used by both load and save. Loading merges file entries into it without clearing it, so keys
	 * absent from the file keep any earlier value.
	 */
	private static Properties properties = new Properties();
	
	/**
	 * Public and reassignable through setFileName; every load, save and isPresent check reads it
	 * at call time.
	 */
	public static String FILE_NAME = System.getProperty("user.home") + "/.posapps/PosApps.properties";

	/**
	 * Cache of the last isPresent result; it stays null until isPresent or setPresent runs.
	 */
	private static Boolean present;
	
	private static String receiptTemplate = "Printer.Ticket";
	
	private static Boolean receiptsEnabled;
	
	private static File propertiesFile;
	
	private static String logging = "INFO" ;
	
	/**
	 * Holds the four-letter text null rather than a null reference, so unless replaced it is
	 * written to the file and returned by the getter as a fallback.
	 */
	private static String brabeRixSharedSecret = "null";
	
	private static String brabeRixPed = "null";
	
	private static String paymentTerminalAddress;
	private static String authKey;
	private static String registerId;
	
	private static String psPaymentTerminalAddress;
	private static String psAuthKey;
	private static String psRegisterId;
	
	private static Boolean customerApiEnabled;
	
	private static String customerApiEndpoint;
	
	
	private static Boolean hidePaymentProcessing;

	/**
	 * Loads FILE_NAME into the shared object on each call and returns that same object. A missing
	 * or unreadable file logs a message and returns whatever the object already holds, which is
	 * empty if nothing was loaded before. It also records the file in propertiesFile, which
	 * getPropertiesFile depends on.
	 */
	public static Properties getProperties() {
		
		propertiesFile = new File(FILE_NAME);
		
		if (propertiesFile.exists()) {
			try (FileInputStream in = new FileInputStream(FILE_NAME)) {
				properties.load(in);
				return properties;
			} catch (IOException e) {
				// an unreadable file is reported like a missing one
			}
		}
		
		log.info("No Properties file");
		
		return properties;
	}
	
	/**
	 * userName, password, receiptTemplate and logging are written unconditionally, so userName and
	 * password must be set first because Properties rejects null values. The other fields are
	 * written only when non-null, which leaves any loaded value for their key in place. An
	 * IOException while saving is printed and swallowed, so callers get no failure signal.
	 */
	public static void setProperties() {
		
		try {
			properties.setProperty("userName", userName);
			properties.setProperty("password", password);
			properties.setProperty("receipt-template", receiptTemplate);
			if(receiptsEnabled!=null) {
				properties.setProperty("digital-receipts", String.valueOf(receiptsEnabled));
			}
			properties.setProperty("logging", logging);
			
			
			if(brabeRixSharedSecret!=null) {
				properties.setProperty("BraberixSharedSecret", brabeRixSharedSecret);
			}
			
			if(brabeRixPed!=null) {
				properties.setProperty("BraberixPed", brabeRixPed);
			}
			
			if(paymentTerminalAddress!=null) {
				properties.setProperty("payment-terminal-address", paymentTerminalAddress);
			}
			
			if(authKey!=null) {
				properties.setProperty("auth-key", authKey);
			}
			
			if(registerId!=null) {
				properties.setProperty("register-id", registerId);
			}
			
			if(psPaymentTerminalAddress!=null) {
				properties.setProperty("ps-payment-terminal-address", psPaymentTerminalAddress);
			}
			
			if(psAuthKey!=null) {
				properties.setProperty("ps-auth-key", psAuthKey);
			}
			
			if(psRegisterId!=null) {
				properties.setProperty("ps-register-id", psRegisterId);
			}
			
			if(customerApiEnabled!=null) {
				properties.setProperty("customer-api", String.valueOf(customerApiEnabled));
			}
			
			if(customerApiEndpoint!=null) {
				properties.setProperty("customer-api-endpoint", customerApiEndpoint);
			}
			
			if(hidePaymentProcessing!=null) {
				properties.setProperty("hide-payment-processing", String.valueOf(hidePaymentProcessing));
			}
			

	        // Checks the fixed folder under the home directory, not the parent of FILE_NAME; mkdir
	        // creates only that one level, and both branches then store to FILE_NAME.
	        File file = new File(System.getProperty("user.home") + "/.posapps");
	        
	        if (file.exists()) {
	        
	        	try (FileOutputStream out = new FileOutputStream(FILE_NAME)) {
	        		properties.store(out, null);
	        	}

	        } else {
	    		file.mkdir();
	    		try (FileOutputStream out = new FileOutputStream(FILE_NAME)) {
	    			properties.store(out, null);
	    		}

	        }
				
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	
	public static String getPsRegisterId() {
		return getProperties().getProperty("ps-register-id");
	}


	public static void setPsRegisterId(String psRegisterId) {
		PosAppsProperties.psRegisterId = psRegisterId;
	}


	public static String getPsPaymentTerminalAddress() {
		return getProperties().getProperty("ps-payment-terminal-address");
	}


	public static void setPsPaymentTerminalAddress(String psPaymentTerminalAddress) {
		PosAppsProperties.psPaymentTerminalAddress = psPaymentTerminalAddress;
	}


	public static String getPsAuthKey() {
		return getProperties().getProperty("ps-auth-key");
	}


	public static void setPsAuthKey(String psAuthKey) {
		PosAppsProperties.psAuthKey = psAuthKey;
	}


	public static String getRegisterId() {
		return getProperties().getProperty("register-id");
	}


	public static void setRegisterId(String registerId) {
		PosAppsProperties.registerId = registerId;
	}


	public static String getPaymentTerminalAddress() {

		return getProperties().getProperty("payment-terminal-address");
	}


	public static void setPaymentTerminalAddress(String paymentTerminalAddress) {
		PosAppsProperties.paymentTerminalAddress = paymentTerminalAddress;
	}


	public static String getAuthKey() {
		return getProperties().getProperty("auth-key");
	}


	public static void setAuthKey(String authKey) {
		PosAppsProperties.authKey = authKey;
	}


	public static void setUserName(String userName) {
		PosAppsProperties.userName = userName;
	}


	public static void setPassword(String password) {
		PosAppsProperties.password = password;
	}


	public static String getUserName() {
		return getProperties().getProperty("userName");
	}


	public static String getPassword() {
		return getProperties().getProperty("password");
	}


	public static String getFileName() {
		return FILE_NAME;
	}


	public static void setFileName(String fileName) {
		FILE_NAME = fileName;
	}


	public static Boolean isPresent() {
		
		File file = new File(FILE_NAME);
		
		// Refreshes the cached flag as a side effect, so getPresent afterwards returns this
		// result.
		return present = file.exists();
		
	}

	public static Boolean getPresent() {
		
		return present;
		
	}
	

	public static void setPresent(Boolean present) {
		PosAppsProperties.present = present;
	}


	public static String getReceiptTemplate() {
		return getProperties().getProperty("receipt-template");
	}


	public static void setReceiptTemplate(String receiptTemplate) {
		PosAppsProperties.receiptTemplate = receiptTemplate;
	}


	/**
	 * parseBoolean maps a missing key, or any text other than true in any case, to false.
	 */
	public static Boolean isReceiptsEnabled() {
		
		return Boolean.parseBoolean(getProperties().getProperty("digital-receipts"));
		
	}


	public static void setReceiptsEnabled(Boolean receiptsEnabled) {
		PosAppsProperties.receiptsEnabled = receiptsEnabled;
	}


	/**
	 * Valid only after getProperties has run, since that is where propertiesFile is assigned;
	 * returns null when that file no longer exists.
	 */
	public static File getPropertiesFile() {
		
		if(propertiesFile.exists()) {
			
			return propertiesFile;
			
		}
		
		return null;
		
	}


	public static void setPropertiesFile(File propertiesFile) {
		PosAppsProperties.propertiesFile = propertiesFile;
	}


	public static String getLogging() {
		return getProperties().getProperty("logging");
	}


	public static void setLogging(String logging) {
		PosAppsProperties.logging = logging;
	}


	public static String getBrabeRixSharedSecret() {
		// Falls back to the staged field when the key is absent, so unlike most getters it can
		// return a value that was set but not yet saved.
		return getProperties().getProperty("BraberixSharedSecret", brabeRixSharedSecret);
	}


	public static void setBrabeRixSharedSecret(String brabeRixSharedSecret) {
		PosAppsProperties.brabeRixSharedSecret = brabeRixSharedSecret;
	}


	public static String getBrabeRixPed() {
		return getProperties().getProperty("BraberixPed", brabeRixPed);
	}


	public static void setBrabeRixPed(String brabeRixPed) {
		PosAppsProperties.brabeRixPed = brabeRixPed;
	}


	public static Boolean isCustomerApiEnabled() {
		return Boolean.parseBoolean(getProperties().getProperty("customer-api")); 
	}


	public static void setCustomerApiEnabled(Boolean customerApiEnabled) {
		PosAppsProperties.customerApiEnabled = customerApiEnabled;
	}


	public static void setCustomerApiEndpoint(String customerApiEndpoint) {
		
		PosAppsProperties.customerApiEndpoint = customerApiEndpoint;
		
	}


	/**
	 * A stored value of live selects the built-in live endpoint, and any value starting with http
	 * is returned unchanged. Anything else falls to the built-in default, including a missing key;
	 * for example, staging gives the default. Each getProperties call here rereads the file, up to
	 * four times per call.
	 */
	public static String getCustomerApiEndpoint() {
		
		if(getProperties().getProperty("customer-api-endpoint")!= null) {
			if(getProperties().getProperty("customer-api-endpoint").equals("live")) {
				return "https://api.vendor.example/customer";
			}
			if(getProperties().getProperty("customer-api-endpoint").startsWith("http")) {
				return getProperties().getProperty("customer-api-endpoint");
			}
			
		}
		return "https://dev.vendor.example/customer";
	}


	public static Boolean hidePaymentProcessing() {
		return Boolean.parseBoolean(getProperties().getProperty("hide-payment-processing"));
	}


	public static void setHidePaymentProcessing(Boolean hidePaymentProcessing) {
		PosAppsProperties.hidePaymentProcessing = hidePaymentProcessing;
	}
	
	
}
