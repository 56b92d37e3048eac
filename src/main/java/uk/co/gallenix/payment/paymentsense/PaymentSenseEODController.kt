package uk.co.gallenix.payment.paymentsense

import a.ScreenController as MainController
import a.ScreenAware as ScreenParentAware

import java.io.IOException
import java.net.URL
import java.util.ResourceBundle

import javafx.application.Platform
import javafx.fxml.Initializable
import javafx.scene.control.Label
import javafx.scene.control.TextArea

import org.slf4j.LoggerFactory

open class PaymentSenseEODController: ScreenParentAware, Initializable {
    private val logger = LoggerFactory.getLogger(javaClass)

    lateinit var controller: MainController
    lateinit var progressLabel: Label
    lateinit var report: TextArea
    lateinit var hintLabel: Label

    // Asks the terminal for its END_OF_DAY report and shows each of its values
    override fun initialize(url: URL?, bundle: ResourceBundle?) {
        val endOfDay = Thread {
            try {
                val result = PaymentSenseTerminal.fromSettings().endOfDay { notification ->
                    Platform.runLater { progressLabel.text = notification }
                }
                val lines = result.entrySet().filter { it.key != "notifications" }.joinToString("\n") { (key, value) ->
                    key + ": " + (if (value.isJsonPrimitive) value.asString else value.toString())
                }
                Platform.runLater { report.text = lines }
            } catch (e: IOException) {
                logger.error("posApps: end of day failed: " + e.message)
                Platform.runLater { hintLabel.text = e.message ?: "The terminal cannot be reached" }
            } catch (e: IllegalArgumentException) {
                Platform.runLater { hintLabel.text = "The terminal address is not valid" }
            }
        }
        endOfDay.isDaemon = true
        endOfDay.start()
    }

    override fun setScreenParent(screenParent: MainController) {
        controller = screenParent
    }
}
