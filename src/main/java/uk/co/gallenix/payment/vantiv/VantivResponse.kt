/*
 * Holds the fields translateResponse extracts from a terminal's XML reply.
 */
package uk.co.gallenix.payment.vantiv

data class VantivResponse(var success: String, var cardType: String, var verification: String, var authCode: String, var transactionId: String, var message: String)
