/*
 * Backs the PaymentSense terminal settings screen. On initialisation it fills three text fields
 * from the POS properties. On save it writes them back under fixed keys and stores the properties
 * to PosAppsProperties.FILE_NAME. A successful save selects PaymentSense as the provider and loads
 * the initial screen, so setScreenParent must run before a save.
 */
package uk.co.gallenix.payment.paymentsense

import a.ScreenController
import a.ScreenAware

import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.ResourceBundle

import javafx.event.ActionEvent
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField

import org.slf4j.LoggerFactory

import uk.co.gallenix.common.AppContext
import uk.co.gallenix.controller.PosAppsProperties

open class PaymentSenseConfigController: ScreenAware, Initializable {
    private val logger = LoggerFactory.getLogger(javaClass)

    val PAYMENT_TERMINAL_ADDRESS = "ps-payment-terminal-address"
    val AUTH_KEY = "ps-auth-key"
    val REGISTER_ID = "ps-register-id"

    lateinit var controller: ScreenController
    lateinit var save: Button
    lateinit var psTerminalAddress: TextField
    lateinit var hintLabel: Label
    lateinit var psAuthKey: TextField
    lateinit var psRegisterId: TextField


    fun saveTerminalAddress(event: ActionEvent) {
        val properties = PosAppsProperties.getProperties()
        properties.setProperty(PAYMENT_TERMINAL_ADDRESS, psTerminalAddress.text)
        properties.setProperty(AUTH_KEY, psAuthKey.text)
        properties.setProperty(REGISTER_ID, psRegisterId.text)

        // Navigation happens only after the file is written. An IOException leaves the user on
        // this screen with an error hint and logs the message.
        try {
            FileOutputStream(PosAppsProperties.FILE_NAME).use { properties.store(it, null) }
            hintLabel.text = "Configuration saved successfully"
            controller.selectPaymentProvider("PaymentSense")
            controller.loadScreen(AppContext.getInitScreen())
        } catch (e: IOException) {
            hintLabel.text = "An error occurred. Please contact support!"
            logger.error(e.message)

        }
    }


    override fun initialize(url: URL?, bundle: ResourceBundle?) {
        // With ?., a null properties object or an absent key sets the field text to null.
        psTerminalAddress.text = PosAppsProperties.getProperties()?.getProperty(PAYMENT_TERMINAL_ADDRESS)
        psAuthKey.text = PosAppsProperties.getProperties()?.getProperty(AUTH_KEY)
        psRegisterId.text = PosAppsProperties.getProperties()?.getProperty(REGISTER_ID)
    }

    override fun setScreenParent(screenParent: ScreenController) {
        controller = screenParent
    }
}
