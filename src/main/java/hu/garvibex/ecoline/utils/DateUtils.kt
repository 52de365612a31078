/*
 * Formats a Unix timestamp in seconds, given as text, as a local date-time string.
 */
package hu.garvibex.ecoline.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    fun timestampToDateString(ts: String ): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss ", Locale.getDefault())
        // Seconds become milliseconds, so "60" gives 60000; non-numeric text throws
        // NumberFormatException.
        val netDate = Date(ts.toLong() * 1000)
        return sdf.format(netDate)
    }

}
