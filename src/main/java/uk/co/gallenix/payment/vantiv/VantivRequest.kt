/*
 * Holds a payment request's payment type, transaction type and amount.
 */
package uk.co.gallenix.payment.vantiv

data class VantivRequest(var paymentType: String, var transType: String, var amount: Double)
