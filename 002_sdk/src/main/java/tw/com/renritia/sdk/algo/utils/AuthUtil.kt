/*
 * Provides AES-CBC helpers. decryptConfigFile turns a config blob into text with a fixed key and
 * IV, and returns null on any failure. aesEncrypt encrypts a string under a key and IV built from
 * the current 30-second time window. testDecryption sends a hex literal through the decrypt path
 * and prints the result.
 */
package tw.com.renritia.sdk.algo.utils

import android.util.Log
import tw.com.renritia.sdk.scanner.padEnd
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AuthUtil {
    private val JSON_CONFIG_KEY: ByteArray = "1234567890".toByteArray().padEnd(32)
    private val JSON_CONFIG_IV: ByteArray = "123456".toByteArray().padEnd(16)
    private const val JSON_AES_ALGORITHM = "AES/CBC/NoPadding"

    /**
     * With NoPadding, encryptedBytes must be a multiple of 16 bytes, or doFinal throws and
     * decryptConfigFile returns null; no filler is stripped from the output.
     */
    private fun decrypt(encryptedBytes: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(JSON_AES_ALGORITHM)
        val keySpec = SecretKeySpec(key, "AES")
        val ivSpec = IvParameterSpec(iv)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        return cipher.doFinal(encryptedBytes)
    }

    fun decryptConfigFile(encodedData: ByteArray): String? {
        return try {
            val decryptedBytes = decrypt(encodedData, JSON_CONFIG_KEY, JSON_CONFIG_IV)
            String(decryptedBytes)
        } catch (e: Exception) {
            Log.e("Algo", "Error: Failed to decrypt the data: ${e.message}")
            null
        }
    }

    // For testing purpose
    fun testDecryption() {
        val encryptedHex = "8c 25 8a 11 bd fc 92 33 9a 46 8e fc 6d b4 a4 45"
        // Each space-separated token is parsed as base-16 and narrowed to a byte.
        val encrypted = encryptedHex.split(" ").map { it.toInt(16).toByte() }.toByteArray()
        val result = decryptConfigFile(encrypted)
        println("Decrypted result: $result")
    }

    private fun getNormalizedTime(): Long {
        val currentTimeMillis = System.currentTimeMillis()
        val secondsSinceEpoch = currentTimeMillis / 1000
        // Rounds down to the 30-second window, then scales by a million: 1,700,000,045 s minus
        // (1,700,000,045 % 30 = 5) gives 1,700,000,040, which becomes the 16-digit
        // 1,700,000,040,000,000.
        val normalizedTime = (secondsSinceEpoch - (secondsSinceEpoch % 30)) * 1000000
        return normalizedTime
    }

    fun aesEncrypt(data: String): ByteArray {
        val seed = getNormalizedTime()
        val timeStr = seed.toString().padStart(16, '0')

        // The doubled 16-char string gives 32 ASCII bytes, which selects AES-256, and the IV is 16
        // bytes, so calls within one window give identical ciphertext for identical input.
        val key = timeStr + timeStr
        val iv = timeStr

        val keyBytes = key.toByteArray(Charsets.UTF_8)
        val ivBytes = iv.toByteArray(Charsets.UTF_8)

        val cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING")
        val spec = SecretKeySpec(keyBytes, "AES") // AES key
        val paramSpec = IvParameterSpec(ivBytes) // IV

        cipher.init(Cipher.ENCRYPT_MODE, spec, paramSpec)
        val encryptedData = cipher.doFinal(data.toByteArray(Charsets.UTF_8))

        return encryptedData
    }
}
