package com.garvibex.elapilibrary.utils

/**
 * This object has no members. The ByteArray hex extension is a top-level function in HexConvertKt.
 */
object HexConvert {

}
