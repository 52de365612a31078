package com.garvibex.elapilibrary.utils

/**
 * This object has no members. The ByteArray hex extension below is a top-level function.
 */
object HexConvert {

}

@ExperimentalUnsignedTypes // Just for the toUByte() call
fun ByteArray.toHexString() = joinToString("") {
    // toUByte keeps negative bytes positive, so -1 gives "ff" and 10 gives "0a". Unlike HashUtils,
    // the output is lowercase.
    it.toUByte().toString(16).padStart(2, '0') }
