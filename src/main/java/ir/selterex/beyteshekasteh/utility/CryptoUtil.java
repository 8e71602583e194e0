/*
 * Each call builds a new AesCTR from the stored secret, which AesCTR hashes with SHA-256, and
 * returns its Base64 result, or logs the error and returns null on any exception.
 */
package ir.selterex.beyteshekasteh.utility;

import android.util.Log;

public class CryptoUtil {

    private final String secretKey;

    public CryptoUtil(String secretKey) {
        this.secretKey = secretKey;
    }

    public String Encrypt(String message) {
        try {
            AesCTR aes = new AesCTR(secretKey);
            return aes.encrypt(message);
        } catch (Exception e) {
            Log.e("Encrypt", "Encrypt: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the input is not valid Base64, the decrypted padding does not check out,
     * or key setup fails.
     */
    public String Decrypt(String message) {
        try {
            AesCTR aes = new AesCTR(secretKey);
            return aes.decrypt(message);
        } catch (Exception e) {
            Log.e("Encrypt", "Encrypt: " + e.getMessage());
            return null;
        }

    }
}
