/*
 * Stands in for DroidListener of the DroidNet library (com.droidnet), which no registry serves.
 * Only what this app implements.
 */
package com.droidnet

/** Told by DroidNet whether the device is connected to a network. */
interface DroidListener {
    fun onInternetConnectivityChanged(isConnected: Boolean)
}
