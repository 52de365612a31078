/*
 * Turns strings into hex digests, and encrypts strings to Base64 and back with password-based AES.
 * The three hash helpers share hashString and differ only in the algorithm name. encrypt and
 * decrypt are String extensions that need the same seed. decrypt reads the salt and IV that
 * encrypt wrote in front of the cipher text.
 */
package com.garvibex.elapilibrary.utils

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object HashUtils {

    fun sha512(input: String) = hashString("SHA-512", input)
    fun sha256(input: String) = hashString("SHA-256", input)
    fun sha1(input: String) = hashString("SHA-1", input)

    /**
     * Each digest byte becomes two uppercase hex characters. The 0x0f masks drop the sign bits
     * that toInt gives a negative byte, so byte -1 gives i = -1 and yields "FF".
     */
    private fun hashString(type: String, input: String): String {
        val HEX_CHARS = "0123456789ABCDEF"
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
        val result = StringBuilder(bytes.size * 2)
        bytes.forEach {
            val i = it.toInt()
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }
        return result.toString()
    }


    fun String.encrypt(seed: String): String {
        // The key is derived from seed with PBKDF2 and a random salt. The result is Base64 of the
        // salt, the IV and the cipher text, so decrypt derives the same key with the same seed.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(seed.toCharArray(), salt, 10000, 128)).encoded

        val skeySpec = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // No IV is passed, so the cipher creates a random one, which is read back through
        // cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec)
        val raw: ByteArray = this.toByteArray()
        val encrypted: ByteArray = cipher.doFinal(raw)
        val result = Base64.encodeToString(salt + cipher.iv + encrypted, Base64.NO_WRAP)

        return result!!
    }

    fun String.decrypt(seed: String): String {
        // The decoded bytes hold the salt at 0..15, the IV at 16..31 and the cipher text from 32
        // on.
        val raw: ByteArray = Base64.decode(this, Base64.NO_WRAP)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(seed.toCharArray(), raw.copyOfRange(0, 16), 10000, 128)).encoded


        val skeySpec = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, IvParameterSpec(raw, 16, 16))
        val decrypted = cipher.doFinal(raw, 32, raw.size - 32)


        return String(decrypted)
    }

}
