/*
 * Answers connectivity questions through system services: whether the active network is connected,
 * whether Wi-Fi is connected, whether a SIM is present, and whether a stream URL may be opened.
 * isShowIpCameraActivity is the public entry to the URL check. Non-http URLs pass without any
 * network access. http URLs need a connected active network and a connection that yields an HTTP
 * response code. isHTTPReachable does blocking network I/O on the caller's thread.
 */
package hu.garvibex.ecoline.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class NetworkHelper {

    companion object {

        //check network connection
        fun isNetworkAvailable(context: Context): Boolean {
            val connection = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            // A service that is not a ConnectivityManager ends the check with false.
            val connectivityManager = if (connection is ConnectivityManager)
                connection
            else
                return false

            val networkInfo = connectivityManager.activeNetworkInfo
            // Having no active network also gives false.
            return networkInfo != null && networkInfo.isConnected
        }

        fun isWifiAvailable(context: Context): Boolean {
            val manager: ConnectivityManager? = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val wifi: NetworkInfo = manager!!.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
            return wifi.isConnected
        }

        //check sim card in the device
        fun isCheckSim(context: Context): Boolean {
            val manager: TelephonyManager? = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            // Any SIM state other than absent, such as unknown, PIN required or ready, counts as a
            // SIM being present.
            return (manager?.simState!=TelephonyManager.SIM_STATE_ABSENT)
        }

        //          ----------------        check video url is valid           ----------------
        private fun isHTTPReachable(context: Context, url: String): Boolean {

            // -1 means no response. It stays -1 when offline or when opening or connecting throws.
            var responseCode = -1

            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = manager.activeNetworkInfo
            if (info == null || !info.isConnected) {
                responseCode = -1
            } else {
                var urlConnection: HttpURLConnection? = null
                try {
                    urlConnection = URL(url).openConnection() as HttpURLConnection
                    // The connect attempt is bounded to 3000 ms.
                    urlConnection.connectTimeout = 3000
                    urlConnection.connect()
                    // Any status, including 404 or 500, counts as reachable, because only -1 is
                    // rejected.
                    responseCode = urlConnection.responseCode
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    // Runs on success and on failure, so the connection is always released.
                    urlConnection?.disconnect()
                }
            }

            return responseCode != -1
        }

        private fun isHTTPUrl(url : String) : Boolean {
            return url.startsWith("http")
        }

        fun isShowIpCameraActivity(context: Context,url: String) : Boolean {
            return if(isHTTPUrl(url))
                isHTTPReachable(context,url)
            else
                true
        }
    }

}
