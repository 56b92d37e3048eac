/*
 * Asks for an email address, renders the given receipt through the database's ticket preview
 * template, and on success uploads the receipt image from the home folder to that address. All of
 * this runs from the constructor, in that order.
 */
package uk.co.gallenix.controller;

import com.openbravo.data.loader.Session;
import com.brivaro.pozapps.forms.DataLogicSystem;
import com.brivaro.pozapps.printer.DeviceTicket;
import com.brivaro.pozapps.printer.TicketParser;
import com.brivaro.pozapps.scripting.ScriptEngine;
import com.brivaro.pozapps.scripting.ScriptFactory;

import uk.co.gallenix.common.AppContext;

import java.io.File;

import javax.swing.JOptionPane;

@Deprecated
public class ReceiptEmailer {

	public ReceiptEmailer(Object receipt) {
		
        String address;
		// Short-circuit order means a cancelled dialog skips printing, and a failed print skips
		// the upload.
		if ((address = getEmailAddress()) != null && printTicket(receipt)) {
			emailReceipt(new File(System.getProperty("user.home") + "/receipt" + ".png"),address);
		}
		
	}
	
	
	private String getEmailAddress() {
		
		String address;
		
		// Null only when the dialog is cancelled; an empty entry is returned as-is.
		if ((address = JOptionPane.showInputDialog(null, "Please enter an email address !")) != null) {
			return address;
		}
		
		return null;
		
	}
	

	/**
	 * The Velocity template sees the receipt under the name ticket. Any exception yields false,
	 * and the session is closed in every case once opened.
	 */
	@SuppressWarnings("deprecation")
	private boolean printTicket(Object receiptToPrint) {
		
		Session s = null;
		try {
		
		s = new Session(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);
		
		DataLogicSystem dlSystem = new DataLogicSystem();
		dlSystem.init(s);

		String sresource = dlSystem.getResourceAsXML("Printer.TicketPreview");

		DeviceTicket escpos = new DeviceTicket();

		TicketParser tparser = new TicketParser(escpos, dlSystem);

		// We get the ticket file obj.
		ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
		script.put("ticket", receiptToPrint);

		tparser.printTicket(script.eval(sresource).toString());
		return true;
		
		} catch (Exception e) {
			// a receipt that could not be printed is not emailed
			return false;
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}
	
	
	private void emailReceipt(File fileToUpload,String address) {
		
		FileUploadClient fileUploadClient = new FileUploadClient();
		fileUploadClient.uploadFile(fileToUpload,address);
		
	}
}
