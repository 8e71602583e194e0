/*
 * Stand-in for Cafe Bazaar's Poolakey billing library, which no registry here serves. It holds only
 * the members that billing/BazaarBillingManager.kt calls. It connects at once, and answers every
 * purchase unpaid (cancelled) unless a test's own call to setNextPurchase sets another outcome.
 * With SecurityCheck.Enable a paid purchase is accepted only if its dataSignature verifies over its
 * originalJson under the RSA public key given to PaymentConfiguration; otherwise it fails.
 */
package ir.cafebazaar.poolakey

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.callback.ConnectionCallback
import ir.cafebazaar.poolakey.callback.ConsumeCallback
import ir.cafebazaar.poolakey.callback.PurchaseCallback
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

class Payment(context: Context, private val config: PaymentConfiguration) {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reports success on the main looper without binding to anything, and never calls
     * connectionFailed or disconnected, unlike Poolakey, which connects to the Bazaar app's
     * service.
     */
    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val connectionCallback = ConnectionCallback().apply(callback)
        val connection = Connection()
        handler.post { connectionCallback.succeed() }
        return connection
    }

    /**
     * The registry is ignored and no purchase screen opens, unlike Poolakey, which launches
     * Bazaar's flow through it.
     */
    fun purchaseProduct(
        registry: ActivityResultRegistry,
        request: PurchaseRequest,
        callback: PurchaseCallback.() -> Unit
    ) {
        val purchaseCallback = PurchaseCallback().apply(callback)
        val outcome = nextPurchase
        nextPurchase = null
        handler.post {
            purchaseCallback.began()
            when {
                outcome == null -> purchaseCallback.canceled()
                outcome is Throwable -> purchaseCallback.failed(outcome)
                outcome is PurchaseInfo && outcome.productId != request.productId ->
                    purchaseCallback.failed(IllegalStateException("purchase is for another product"))
                outcome is PurchaseInfo && !verified(outcome) ->
                    purchaseCallback.failed(SecurityException("purchase signature does not verify"))
                outcome is PurchaseInfo -> {
                    unconsumedTokens.add(outcome.purchaseToken)
                    purchaseCallback.succeed(outcome)
                }
            }
        }
    }

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val consumeCallback = ConsumeCallback().apply(callback)
        handler.post {
            if (unconsumedTokens.remove(purchaseToken)) consumeCallback.succeed()
            else consumeCallback.failed(IllegalStateException("no unconsumed purchase for this token"))
        }
    }

    private fun verified(info: PurchaseInfo): Boolean {
        val check = config.localSecurityCheck as? SecurityCheck.Enable ?: return true
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(check.rsaPublicKey, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(info.originalJson.toByteArray(Charsets.UTF_8))
                verify(Base64.decode(info.dataSignature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private var nextPurchase: Any? = null
        private val unconsumedTokens = mutableSetOf<String>()

        /** For a test's own call only: the next purchase answers with this info, or fails with this error. */
        @JvmStatic
        fun setNextPurchase(outcome: Any?) {
            nextPurchase = outcome
        }
    }
}
