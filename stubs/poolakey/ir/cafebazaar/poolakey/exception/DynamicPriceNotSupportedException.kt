/* Part of the Poolakey stand-in (see ../Payment.kt). */
package ir.cafebazaar.poolakey.exception

class DynamicPriceNotSupportedException : IllegalStateException("dynamic price is not supported")
