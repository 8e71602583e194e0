/* Part of the Poolakey stand-in (see ../Payment.kt): the builders that the connect, purchase and consume blocks fill. */
package ir.cafebazaar.poolakey.callback

import ir.cafebazaar.poolakey.entity.PurchaseInfo

class ConnectionCallback {
    internal var succeed: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}
    internal var lost: () -> Unit = {}

    fun connectionSucceed(block: () -> Unit) { succeed = block }
    fun connectionFailed(block: (Throwable) -> Unit) { failed = block }
    fun disconnected(block: () -> Unit) { lost = block }
}

class PurchaseCallback {
    internal var began: () -> Unit = {}
    internal var succeed: (PurchaseInfo) -> Unit = {}
    internal var canceled: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}

    fun purchaseFlowBegan(block: () -> Unit) { began = block }
    /**
     * Unlike Poolakey, which keeps them separate, this and purchaseFailed share one handler here,
     * so the block set last gets every failure.
     */
    fun failedToBeginFlow(block: (Throwable) -> Unit) { failed = block }
    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { succeed = block }
    fun purchaseCanceled(block: () -> Unit) { canceled = block }
    fun purchaseFailed(block: (Throwable) -> Unit) { failed = block }
}

class ConsumeCallback {
    internal var succeed: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}

    fun consumeSucceed(block: () -> Unit) { succeed = block }
    fun consumeFailed(block: (Throwable) -> Unit) { failed = block }
}
