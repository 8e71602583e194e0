/*
 * Wraps the Poolakey Payment client so callers can connect to Bazaar, buy a product and consume it
 * through plain callbacks. One Payment object, built at construction with local RSA signature
 * checking, serves every operation. connectSimple returns the Connection to the caller. purchase
 * launches the flow through the given ActivityResultRegistry. consumeProduct works from a purchase
 * token only.
 */
package ir.selterex.beyteshekasteh.billing

import android.app.Activity
import android.util.Log
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.exception.DynamicPriceNotSupportedException
import ir.cafebazaar.poolakey.request.PurchaseRequest

/**
 * مدیریت ساده‌ی Poolakey برای Bazaar
 */
class BazaarBillingManager(
    activity: Activity,
    private val registry: ActivityResultRegistry,
    publicKey: String
) {

    /**
     * Shared by all operations; SecurityCheck.Enable has Poolakey verify purchase data locally
     * against the supplied RSA public key.
     */
    private val payment = Payment(
        context = activity,
        config = PaymentConfiguration(
            localSecurityCheck = SecurityCheck.Enable(rsaPublicKey = publicKey)
        )
    )

    fun connectSimple(
        onConnected: () -> Unit,
        onDisconnected: () -> Unit,
        onFailed: (Throwable) -> Unit
    ): Connection {
        // Only relays the three connection events to the caller's lambdas; the returned Connection
        // is the caller's handle to this link.
        return payment.connect {
            connectionSucceed { onConnected() }
            disconnected { onDisconnected() }
            connectionFailed { throwable -> onFailed(throwable) }
        }
    }

    // ============== خرید در سایت کافه بازار =================================================
    fun purchase(
        sku: String,
        onSuccess: (purchaseInfo: PurchaseInfo) -> Unit,
        onFailure: (throwable: Throwable) -> Unit,
        onCanceled: () -> Unit
    ) {

        // Only the product id is set; every other request field keeps its default.
        val purchaseRequest  = PurchaseRequest(productId = sku)

        // The catch covers only a DynamicPriceNotSupportedException thrown while the flow is being
        // started, and sends it to onFailure so callers see a single error path.
        try {
                payment.purchaseProduct(
                    registry = registry,
                    request = purchaseRequest
                ) {
                    purchaseFlowBegan { Log.i("BazaarBilling", "جریان خرید آغاز شد") }
                    // Failing to start and failing after starting both end in onFailure, so
                    // callers can tell them apart only by the throwable.
                    failedToBeginFlow { throwable ->
                        Log.i("BazaarBilling", "failedToBeginFlow")
                        onFailure(throwable)
                    }
                    purchaseSucceed { info ->
                        Log.i("BazaarBilling", "purchaseSucceed")
                        onSuccess(info)
                        // خرید موفق
                    }
                    // Cancellation gets its own callback, so a user backing out is not reported as
                    // an error.
                    purchaseCanceled {
                        Log.i("BazaarBilling", "purchaseCanceled")
                        onCanceled()
                    }
                    purchaseFailed { throwable -> // throwable: Throwable
                        Log.i("BazaarBilling", "purchaseFailed")
                        onFailure(throwable)  // مستقیم
                    }
                }
            } catch (e: DynamicPriceNotSupportedException) {
                onFailure(e)  // مستقیم
            }
    }

    fun consumeProduct(
            purchaseToken: String,
            onSuccess: () -> Unit = {},
            onFailure: (throwable: Throwable) -> Unit = {}
    ) {
        // The default no-op callbacks let callers ignore the outcome of consumption.
        payment.consumeProduct(
                purchaseToken = purchaseToken
        ) {
            consumeSucceed {
                // مصرفی موفق بود
                onSuccess()
            }
            consumeFailed { throwable ->
                // مصرف ناموفق بود
                onFailure(throwable)

            }
        }
    }


    fun disconnect() {
    }


}
