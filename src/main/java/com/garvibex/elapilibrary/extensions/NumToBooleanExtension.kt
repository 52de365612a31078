/*
 * Map codes to booleans: Int 1 is true, String "1" true, "3" false, else null.
 */
package com.garvibex.elapilibrary.extensions

fun Int.toBoolean(): Boolean? {
    return this == 1
}

fun String.toBoolean(): Boolean? {

    if (this == "3") return false
    if (this == "1") return true
    return null

}
