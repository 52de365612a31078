/*
 * Turns a string into an uppercase hex string of one AES block, using CBC mode with PKCS5 padding
 * and a fixed key and IV.
 */
package com.garvibex.elapilibrary.extensions

import com.garvibex.elapilibrary.utils.toHexString

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

fun String.encodeToAES128(): String {
    val iv = ByteArray(16) {0x00.toByte()}
    val ivParameterSpec = IvParameterSpec(iv)
    val aesKeyData = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
    val skeySpec = SecretKeySpec(aesKeyData, "AES")
    val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec)
    var dataToSend: ByteArray? = this.toByteArray(Charsets.UTF_8)
    val dataToSend2 = ByteArray(16)
    // Short input is zero-padded to a full block before encryption
    if (dataToSend!!.size < 17) {
        System.arraycopy(dataToSend, 0, dataToSend2, 0, dataToSend.size)
        dataToSend = dataToSend2
    }
    var encrypted: ByteArray? = ByteArray(16)
    // Input of at most 16 bytes reaches the cipher as exactly 16 bytes, so PKCS5 adds a whole
    // padding block and the output is 32 bytes. For example, "hello" (5 bytes) becomes 5 bytes
    // plus 11 zeros, encrypts to 32 bytes, and only the first 16 are kept.
    var tempByte: ByteArray = cipher.doFinal(dataToSend)
    // Only the first block of the cipher text is kept
    if (tempByte.size > 16) {
        System.arraycopy(tempByte, 0, encrypted, 0, 16)
    } else
        encrypted = tempByte
    return encrypted?.toHexString()!!.toUpperCase()
}
