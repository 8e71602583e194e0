/* Part of the Poolakey stand-in (see ../Payment.kt): a purchase, with the JSON and signature the security check verifies. */
package ir.cafebazaar.poolakey.entity

class PurchaseInfo(
    val orderId: String,
    val purchaseToken: String,
    val productId: String,
    val purchaseTime: Long,
    val originalJson: String,
    val dataSignature: String
)
