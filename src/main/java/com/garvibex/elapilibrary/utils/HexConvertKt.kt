@file:JvmName("HexConvertKt")

package com.garvibex.elapilibrary.utils

@ExperimentalUnsignedTypes // Just for the toUByte() call
fun ByteArray.toHexString() = joinToString("") {
    // toUByte keeps negative bytes positive, so -1 gives "ff" and 10 gives "0a". Unlike HashUtils,
    // the output is lowercase.
    it.toUByte().toString(16).padStart(2, '0') }
