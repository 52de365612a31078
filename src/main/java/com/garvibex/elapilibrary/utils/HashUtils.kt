package com.garvibex.elapilibrary.utils

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec

object HashUtils {

    fun sha512(input: String) = hashString("SHA-512", input)
    fun sha256(input: String) = hashString("SHA-256", input)
    fun sha1(input: String) = hashString("SHA-1", input)

    /**
     * Returns uppercase hex with two characters per digest byte, so SHA-256 gives 64 characters
     * and SHA-512 gives 128. The input is hashed as UTF-8 bytes.
     */
    private fun hashString(type: String, input: String): String {
        val HEX_CHARS = "0123456789ABCDEF"
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
        val result = StringBuilder(bytes.size * 2)
        bytes.forEach {
            // The Int is sign-extended, but masking with 0x0f keeps one nibble at a time. Byte
            // 0xAB (-85) appends 'A' and then 'B'.
            val i = it.toInt()
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }
        return result.toString()
    }


    fun String.encrypt(seed: String): String {
        val kgen = KeyGenerator.getInstance("AES")
        // The key comes from a SecureRandom seeded only with seed, and decrypt repeats the same
        // key steps with the same seed.
        val sr: SecureRandom = SecureRandom.getInstance("SHA1PRNG")
        sr.setSeed(seed.toByteArray())
        kgen.init(128, sr)
        val sk = kgen.generateKey()
        val s1 = sk.getEncoded()

        val skeySpec = SecretKeySpec(s1, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec)
        val raw: ByteArray = this.toByteArray()
        val encrypted: ByteArray = cipher.doFinal(raw)
        val result = encrypted.toString()

        return result!!
    }

    fun String.decrypt(seed: String): String {
        val kgen = KeyGenerator.getInstance("AES")
        val sr: SecureRandom = SecureRandom.getInstance("SHA1PRNG")
        sr.setSeed(seed.toByteArray())
        kgen.init(128, sr)
        val sk = kgen.generateKey()
        val s1 = sk.getEncoded()


        val skeySpec = SecretKeySpec(s1, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec)
        val raw: ByteArray = this.toByteArray()
        val decrypted = cipher.doFinal(raw)
        val result = decrypted.toString()


        return result!!
    }

}
