/*
 * Turns a raw terminal reply into a DejavooResponse. It logs the reply in full, then pulls the
 * text between named XML tags. It splits the ExtData tag's text into key=value pairs to get the
 * card type, entry type and last four card digits. Missing tags fall back to fixed defaults
 * instead of failing.
 */
package uk.co.gallenix.payment.dejavoo

import org.slf4j.LoggerFactory

object DejavooTranslator {

    val MESSAGE = "Message"
    val RESULT_CODE = "ResultCode"
    val TRANSACTION_ID = "RefId"
    val TRANSACTION_DETAILS = "ExtData"
    val CARD_TYPE = "CardType"
    val VERIFICATION = "EntryType"
    val AUTH_CODE = "AuthCode"
    val TAG_NOT_FOUND = "TAG NOT FOUND"
    val PAIR_DELIMITER = ","
    val KEY_VALUE_DELIMITER = "="
    val UNSUCCESSFUL = "1"
    val CARD_NUMBER = "AcntLast4"

    private val logger = LoggerFactory.getLogger(DejavooTranslator::class.java)

    fun translateResponse(response: String): DejavooResponse {
        logger.info(" ++ XML response from terminal : ")
        logger.info(response)

        // A reply with no ResultCode gets UNSUCCESSFUL ("1") as its code. hostResponseDescription
        // keeps the raw ExtData text, and the three detail fields are parsed from that same text.
        return DejavooResponse(
                responseCode = getTagValue(RESULT_CODE, response) ?: UNSUCCESSFUL,
                cardScheme = getTransactionDetail(CARD_TYPE, getTagValue(TRANSACTION_DETAILS, response)
                        ?: ""),
                verification = getTransactionDetail(VERIFICATION, getTagValue(TRANSACTION_DETAILS, response) ?: ""),
                authCode = getTagValue(AUTH_CODE, response) ?: "",
                paymentId = getTagValue(TRANSACTION_ID, response) ?: "",
                message = getTagValue(MESSAGE, response) ?: "Unable to get a response",
                cardNumber = getTransactionDetail(CARD_NUMBER, getTagValue(TRANSACTION_DETAILS, response) ?: ""),
                hostResponseDescription = getTagValue(TRANSACTION_DETAILS, response) ?: ""
        )
    }

    private fun getTagValue(tag: String, response: String): String? {
        // The lookbehind and lookahead keep the tags out of the match, so <AuthCode>123</AuthCode>
        // yields 123. The dot does not cross line breaks, so tag and value must share one line.
        val pattern = "(?<=<$tag>).*(?=</$tag>)"
        val m = pattern.toRegex().find(response)
        if (m != null) {
            return m.value
        } else {
            return null
        }
    }



    // Looks up a key in a "key=value,key=value" list
    private fun getTransactionDetail(key: String, detail: String): String {
        // For "CardType=VISA,EntryType=Chip" and key EntryType, this returns Chip. An empty detail
        // splits into one empty pair, matches nothing and returns "".
        val pairs = detail.split(PAIR_DELIMITER)
        for (pair in pairs) {
            val values = pair.split(KEY_VALUE_DELIMITER)
            if (values[0] == key) {
                return values[1]
            }
        }
        return ""
    }

}
