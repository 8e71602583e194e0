/* Part of the Poolakey stand-in (see ../Payment.kt). */
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String)
