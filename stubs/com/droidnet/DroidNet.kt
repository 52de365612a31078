/*
 * Stands in for DroidNet of the DroidNet library (com.droidnet), which no registry serves. Only
 * what this app calls: init, getInstance and addInternetConnectivityListener. Connectivity is
 * read from ConnectivityManager (the active network is connected); the internet itself is not
 * probed.
 */
package com.droidnet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Watches the connectivity of the device and tells the listeners when it changes. Listeners are
 * held weakly, so a fragment that never removes itself is not kept alive.
 */
@Suppress("DEPRECATION")
class DroidNet private constructor() {

    private var context: Context? = null
    private val listeners = ArrayList<WeakReference<DroidListener>>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var lastConnected: Boolean? = null

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            notifyListeners(isConnected())
        }
    }

    companion object {
        @Volatile
        private var instance: DroidNet? = null

        /**
         * Starts watching through the application context. Calling it again returns the same
         * instance.
         */
        fun init(context: Context): DroidNet {
            val droidNet = getInstance()
            synchronized(droidNet) {
                if (droidNet.context == null) {
                    val appContext = context.applicationContext ?: context
                    droidNet.context = appContext
                    val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // A system broadcast, so it still arrives at a not exported receiver.
                        appContext.registerReceiver(
                            droidNet.connectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED
                        )
                    } else {
                        appContext.registerReceiver(droidNet.connectivityReceiver, filter)
                    }
                }
            }
            // Listeners added before init learn the state now.
            droidNet.notifyListeners(droidNet.isConnected())
            return droidNet
        }

        /**
         * The single instance. Before init it has no context: listeners are kept and told the
         * state once init runs.
         */
        fun getInstance(): DroidNet {
            return instance ?: synchronized(this) {
                instance ?: DroidNet().also { instance = it }
            }
        }
    }

    /**
     * Adds listener and tells it the current state (on the main thread) when it is known.
     */
    fun addInternetConnectivityListener(listener: DroidListener?) {
        listener ?: return
        synchronized(this) {
            listeners.removeAll { it.get() == null || it.get() === listener }
            listeners.add(WeakReference(listener))
        }
        if (context != null) {
            val connected = isConnected()
            mainHandler.post { listener.onInternetConnectivityChanged(connected) }
        }
    }

    /** True when the active network is connected. Without init the state is unknown: false. */
    private fun isConnected(): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false
        val networkInfo = manager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    // Only a change is reported; the receiver may also be called right after registering.
    private fun notifyListeners(connected: Boolean) {
        val current = synchronized(this) {
            if (lastConnected == connected) {
                return
            }
            lastConnected = connected
            listeners.removeAll { it.get() == null }
            listeners.mapNotNull { it.get() }
        }
        mainHandler.post {
            for (listener in current) {
                listener.onInternetConnectivityChanged(connected)
            }
        }
    }
}
