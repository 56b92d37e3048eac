/*
 * Controls the card payment screen. On load it shows the amount, clears the previous result and
 * starts a sale on the terminal in a background thread. Progress messages and the final result go
 * back to the labels through Platform.runLater. The result is also stored in the shared context,
 * where the POS can read it after the window closes.
 */
package uk.co.gallenix.payment.paymentsense

import a.ScreenController
import a.ScreenAware

import java.net.URL
import java.util.ResourceBundle

import javafx.application.Platform
import javafx.fxml.Initializable
import javafx.scene.control.Label

import uk.co.gallenix.common.AppContext
import uk.co.gallenix.controller.PosAppsProperties

open class PaymentSenseController: ScreenAware, Initializable {

    lateinit var controller: ScreenController
    lateinit var amountLabel: Label
    lateinit var progressLabel: Label
    lateinit var resultLabel: Label
    lateinit var hintLabel: Label

    // Takes the sale of AppContext.cardPaymentAmount on the terminal; the result stays in AppContext for the POS
    override fun initialize(url: URL?, bundle: ResourceBundle?) {
        val amount = AppContext.cardPaymentAmount
        AppContext.setPaymentResult(null)
        amountLabel.text = "Card payment: £%.2f".format(amount)
        progressLabel.isVisible = !PosAppsProperties.hidePaymentProcessing()
        // The sale takes whole pence, and rounding amount * 100 absorbs its floating-point error;
        // for example, 10.50 gives 1050.
        PaymentSenseTerminal.inBackground(hintLabel) { terminal ->
            val result = terminal.sale(Math.round(amount * 100)) { notification ->
                Platform.runLater { progressLabel.text = notification }
            }
            AppContext.setPaymentResult(result)
            Platform.runLater {
                resultLabel.text = "${result.transactionResult}\n${result.cardSchemeName}  auth code ${result.authCode}"
            }
        }
    }

    override fun setScreenParent(screenParent: ScreenController) {
        controller = screenParent
    }
}
