/* Part of the Poolakey stand-in (see ../Payment.kt): whether purchases are signature-checked on the device. */
package ir.cafebazaar.poolakey.config

sealed class SecurityCheck {
    object Disable : SecurityCheck()
    class Enable(val rsaPublicKey: String) : SecurityCheck()
}
