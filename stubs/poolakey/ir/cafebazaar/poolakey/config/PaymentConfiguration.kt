/* Part of the Poolakey stand-in (see ../Payment.kt). */
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(val localSecurityCheck: SecurityCheck)
