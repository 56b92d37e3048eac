/*
 * Controls the end-of-day report screen. A background task asks the terminal for the report,
 * forwards progress messages to the progress label and shows the finished report in the text area.
 * Each top-level field except the notifications list becomes one "key: value" line. Primitive
 * values print as their string, and objects or arrays as their JSON text.
 */
package uk.co.gallenix.payment.paymentsense

import a.ScreenController
import a.ScreenAware

import java.net.URL
import java.util.ResourceBundle

import javafx.application.Platform
import javafx.fxml.Initializable
import javafx.scene.control.Label
import javafx.scene.control.TextArea

open class PaymentSenseEODController: ScreenAware, Initializable {

    lateinit var controller: ScreenController
    lateinit var progressLabel: Label
    lateinit var report: TextArea
    lateinit var hintLabel: Label

    // Asks the terminal for its END_OF_DAY report and shows each of its values
    override fun initialize(url: URL?, bundle: ResourceBundle?) {
        PaymentSenseTerminal.inBackground(hintLabel) { terminal ->
            val result = terminal.endOfDay { notification -> Platform.runLater { progressLabel.text = notification } }
            val lines = result.entrySet().filter { it.key != "notifications" }.joinToString("\n") { (key, value) ->
                key + ": " + (if (value.isJsonPrimitive) value.asString else value.toString())
            }
            Platform.runLater { report.text = lines }
        }
    }

    override fun setScreenParent(screenParent: ScreenController) {
        controller = screenParent
    }
}
