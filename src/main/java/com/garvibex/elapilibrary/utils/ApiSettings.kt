/*
 * Holds the API version number as a compile-time companion constant.
 */
package com.garvibex.elapilibrary.utils

class ApiSettings() {
    companion object {
        const val apiVersion = 1
    }
}
