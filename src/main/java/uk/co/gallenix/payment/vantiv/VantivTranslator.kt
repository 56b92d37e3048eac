/*
 * Turns a terminal's XML reply into a VantivResponse by pulling tag text out with regexes and then
 * reading card type and entry type from the ExtData tag's comma-separated key=value pairs. An
 * absent tag yields TAG_NOT_FOUND rather than null, so the non-null assertions in
 * translateResponse do not throw.
 */
package uk.co.gallenix.payment.vantiv

object VantivTranslator
{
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

    fun translateResponse( response : String ) : VantivResponse
    {
        println( " ++ XML response from terminal : " )
        println( response )
        val result = getTagValue(RESULT_CODE, response)!!
        // If ExtData is absent, TAG_NOT_FOUND is passed on; it has no matching key, so card type
        // and verification both become empty.
        val cardType = getTransactionDetail(CARD_TYPE, getTagValue(TRANSACTION_DETAILS, response)!!)
        val verification = getTransactionDetail(VERIFICATION, getTagValue(TRANSACTION_DETAILS, response)!! )
        val authCode     = getTagValue(AUTH_CODE, response)!!
        val transId      = getTagValue(TRANSACTION_ID, response)!!
        val message      = getTagValue(MESSAGE, response)!!
        return VantivResponse(result, cardType, verification, authCode, transId, message)
    }

    // Returns the text between <tag> and </tag>, or TAG_NOT_FOUND when the tag is absent
    fun getTagValue(tag : String, xml: String) : String?
    {
        val tagRegex = "(?<=<$tag>).*(?=</$tag>)"
        // Lookbehind and lookahead keep the tags out of the match, and '.' does not cross
        // newlines, so the value must sit on one line.
        return tagRegex.toRegex().find(xml)?.value ?: TAG_NOT_FOUND
    }

    // Looks up a value in a "key=value,key=value" list; empty when the key is missing
    fun getTransactionDetail(key : String, transactionDetails : String) : String
    {
        for( keyValuePair in transactionDetails.split(PAIR_DELIMITER))
        {
            val keyValue = keyValuePair.split(KEY_VALUE_DELIMITER)
            // E.g. "CardType=VISA,EntryType=Swipe" with key CardType returns VISA, and the first
            // matching pair wins.
            if( keyValue[0] == key )
            {
                return keyValue[1]
            }
        }

        return ""
    }
}
