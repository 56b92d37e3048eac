/*
 * Client for a card terminal's HTTP API that starts a sale or an end-of-day report and polls the
 * request until it finishes. run POSTs the request and takes the requestId from the answer. It
 * then GETs that request every half second, passes each new notification to the caller and returns
 * the state once the finished notification appears. answer turns each response into parsed JSON or
 * an IOException with a readable message, which inBackground shows in the screen's hint label.
 */
package uk.co.gallenix.payment.paymentsense

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.IOException
import java.net.http.HttpResponse
import java.util.Base64

import javafx.application.Platform
import javafx.scene.control.Label

import org.slf4j.LoggerFactory

import uk.co.gallenix.common.Utilities
import uk.co.gallenix.controller.PosAppsProperties

// A PaymentSense Connect terminal: starts a request, then polls it until the terminal says it is finished
class PaymentSenseTerminal(private val address: String, private val authKey: String, private val terminalId: String) {

    companion object {
        const val POLL_MILLIS = 500L
        /**
         * 600 polls, 500 ms apart, give up after roughly five minutes plus the time the requests
         * themselves take.
         */
        const val MAX_POLLS = 600

        private val logger = LoggerFactory.getLogger(PaymentSenseTerminal::class.java)

        /**
         * Trailing slashes are dropped so the paths built in run don't get a double slash.
         */
        fun fromSettings() = PaymentSenseTerminal(PosAppsProperties.getPsPaymentTerminalAddress().trimEnd('/'),
                PosAppsProperties.getPsAuthKey(), PosAppsProperties.getPsRegisterId())

        // Runs work with the terminal from the settings off the JavaFX thread; a failure shows in hintLabel
        fun inBackground(hintLabel: Label, work: (PaymentSenseTerminal) -> Unit) {
            val thread = Thread {
                try {
                    work(fromSettings())
                } catch (e: IOException) {
                    logger.error("posApps: PaymentSense terminal: " + e.message)
                    Platform.runLater { hintLabel.text = e.message ?: "The terminal cannot be reached" }
                } catch (e: IllegalArgumentException) {
                    Platform.runLater { hintLabel.text = "The terminal address is not valid" }
                }
            }
            // A daemon thread does not keep the JVM alive, so a poll still running doesn't hold up
            // exit.
            thread.isDaemon = true
            thread.start()
        }
    }

    fun sale(amountPence: Long, onNotification: (String) -> Unit): PaymentResult {
        val finished = run("transactions", mapOf("transactionType" to "SALE", "amount" to amountPence, "currency" to "GBP"),
                "TRANSACTION_FINISHED", onNotification)
        return Utilities.GSON.fromJson(finished, PaymentResult::class.java)
    }

    fun endOfDay(onNotification: (String) -> Unit): JsonObject =
            run("reports", mapOf("reportType" to "END_OF_DAY"), "REPORT_FINISHED", onNotification)

    private fun run(kind: String, request: Map<String, Any>, finishedNotification: String, onNotification: (String) -> Unit): JsonObject {
        val url = "$address/pac/terminals/$terminalId/$kind"
        val requestId = answer(Utilities.sendJson("POST", url, authorization(), request)).get("requestId").asString
        // Counts the notifications already passed on. Each poll returns the whole list, so
        // dropping the first shown entries forwards only new ones; for example, lists of 2 and
        // then 5 entries forward entries 3 to 5 on the second poll. A state without a
        // notifications array counts as an empty list.
        var shown = 0
        repeat(MAX_POLLS) {
            val state = answer(Utilities.sendJson("GET", "$url/$requestId", authorization(), null))
            val notifications = state.getAsJsonArray("notifications")?.map { it.asString } ?: emptyList()
            notifications.drop(shown).forEach(onNotification)
            shown = notifications.size
            if (finishedNotification in notifications) {
                return state
            }
            Thread.sleep(POLL_MILLIS)
        }
        throw IOException("The terminal did not finish in time")
    }

    /**
     * HTTP Basic credentials with a fixed user name and the key as password, rebuilt for each
     * request.
     */
    private fun authorization() = "Basic " + Base64.getEncoder().encodeToString("posapps:$authKey".toByteArray())

    private fun answer(response: HttpResponse<String>): JsonObject = when (response.statusCode()) {
        200, 201 -> JsonParser.parseString(response.body()).asJsonObject
        401 -> throw IOException("The terminal refused the API key")
        404 -> throw IOException("The terminal id is not known")
        else -> throw IOException("The terminal answered " + response.statusCode())
    }
}
