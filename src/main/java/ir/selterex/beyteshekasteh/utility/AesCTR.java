package ir.selterex.beyteshekasteh.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CTR mode with manual PKCS7 padding. The key is the SHA-256 digest of a passphrase.
 */
public class AesCTR {
    private final String METHOD = "AES";
    /**
     * CTR needs no padding itself. pkcs7Pad and pkcs7Unpad keep every ciphertext a whole number of
     * 16-byte blocks.
     */
    private final String TRANSFORMATION = "AES/CTR/NoPadding"; // using NoPadding to handle padding manually
    private SecretKeySpec keySpec;
    private byte[] iv;
    private static final int KEY_SIZE_BYTES = 32; // For AES-256 (32 bytes * 8 bits/byte = 256 bits)
    private static final int BLOCK_SIZE = 16; // AES block size in bytes

    public AesCTR(String key) throws NoSuchAlgorithmException {
        // Key generation from the provided key string
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // SHA-256 always yields 32 bytes, so any passphrase maps to a 256-bit key and neither
        // length branch below is taken.
        byte[] keyBytes = digest.digest(key.getBytes(StandardCharsets.UTF_8));

        // Ensure the key size is exactly KEY_SIZE_BYTES by truncating if necessary.
        if (keyBytes.length > KEY_SIZE_BYTES)
            keyBytes = Arrays.copyOf(keyBytes, KEY_SIZE_BYTES);
        else if (keyBytes.length < KEY_SIZE_BYTES)
            // Handle the case where the key is too short (throw an exception)
            throw new NoSuchAlgorithmException("Key generation failed: Expected " + KEY_SIZE_BYTES + " bytes, but got " + keyBytes.length);


        keySpec = new SecretKeySpec(keyBytes, METHOD);

        // Generate IV, ensure it is 16 bytes
    String ivString = "83w5HGFtrbobesQr";
    // Every encrypt and decrypt on an instance uses this IV. Decryption only works with the same
    // passphrase and the same IV.
    this.iv = ivString.getBytes(StandardCharsets.UTF_8);

        // Validate IV size
        if (this.iv.length != BLOCK_SIZE) {
            throw new IllegalArgumentException("IV must be exactly " + BLOCK_SIZE + " bytes long.");
        }
    }

    // PKCS7 Padding Implementation
    private byte[] pkcs7Pad(byte[] data) {
        int blockSize = BLOCK_SIZE; // AES block size is 16 bytes
        // Always adds 1 to 16 bytes. 5 bytes of input get 11 bytes of value 11; 16 bytes get a
        // full extra block of value 16.
        int paddingLength = blockSize - (data.length % blockSize);
        byte[] paddedData = Arrays.copyOf(data, data.length + paddingLength);
        for (int i = 0; i < paddingLength; i++) {
            paddedData[data.length + i] = (byte) paddingLength;
        }
        return paddedData;
    }

    // PKCS7 Unpadding Implementation
    private byte[] pkcs7Unpad(byte[] data) throws Exception {
        if (data == null || data.length == 0) {
            throw new Exception("Invalid padding: data is null or empty.");
        }

        int paddingLength = data[data.length - 1] & 0xFF; // Ensure positive value

        // Validate padding length
        if (paddingLength <= 0 || paddingLength > BLOCK_SIZE || paddingLength > data.length) {
            throw new Exception("Invalid padding: incorrect pad length. Got: " + paddingLength);
        }

        // Verify padding bytes
        for (int i = 0; i < paddingLength; i++) {
            if ((data[data.length - 1 - i] & 0xFF) != paddingLength) {
                throw new Exception("Invalid padding: padding bytes mismatch.");
            }
        }

        return Arrays.copyOf(data, data.length - paddingLength);
    }

    public String encrypt(String plainText) throws Exception {
        // Apply PKCS7 padding
        byte[] plainTextBytes = plainText.getBytes(StandardCharsets.UTF_8);
        byte[] paddedText = pkcs7Pad(plainTextBytes);

        IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        byte[] encryptedText = cipher.doFinal(paddedText);
        // Base64.DEFAULT wraps lines and ends with a newline. The decode side uses DEFAULT too,
        // which accepts that whitespace.
        return Base64.encodeToString(encryptedText, Base64.DEFAULT);
    }

    public String decrypt(String cipherText) throws Exception {
        byte[] decodedText = Base64.decode(cipherText, Base64.DEFAULT);

        IvParameterSpec ivSpec = new IvParameterSpec(this.iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        byte[] decryptedPaddedText = cipher.doFinal(decodedText);

        // Remove PKCS7 padding
        byte[] unpaddedText = pkcs7Unpad(decryptedPaddedText);

        return new String(unpaddedText, StandardCharsets.UTF_8);
    }
}
