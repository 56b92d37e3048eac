/*
 * Mutable record of one payment outcome: notifications, auth code, card scheme, transaction
 * result, payment method and transaction id.
 */
package uk.co.gallenix.payment.paymentsense

data class PaymentResult(var notifications: List<String>,
                         var authCode: String,
                         var cardSchemeName: String,
                         var transactionResult: String,
                         var paymentMethod: String,
                         var transactionId: String)
