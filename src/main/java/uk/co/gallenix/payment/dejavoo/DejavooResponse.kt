/*
 * Kotlin data class that holds a card terminal reply's fields as mutable non-null strings, with
 * equals, hashCode, toString and copy generated from them.
 */
package uk.co.gallenix.payment.dejavoo

data class DejavooResponse(var responseCode: String,
                           var cardScheme: String,
                           var verification: String,
                           var authCode: String,
                           var paymentId: String,
                           var message: String,
                           var cardNumber: String,
                           var hostResponseDescription: String)
