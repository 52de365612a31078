/*
 * Computes the start and end of the current day as epoch-millisecond strings in the device's
 * default time zone, and keeps them in shared mutable fields set once when the companion is first
 * loaded.
 */
package hu.garvibex.ecoline.services

import java.util.Calendar

class DateFilterServices {

    companion object {

        const val FILTER_FROM = "FILTER_FROM"
        const val FILTER_TO = "FILTER_TO"

        var fromDateTimeStamp : String?  = setDates(FILTER_FROM)
        var toDateTimeStamp  : String? = setDates(FILTER_TO)

        /**
         * Any type other than the two constants returns the current time unchanged.
         */
        fun setDates(type : String) : String{
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            when(type) {
                FILTER_FROM -> {
                    calendar[Calendar.HOUR_OF_DAY] = 0
                    calendar[Calendar.MINUTE] = 0
                    calendar[Calendar.SECOND] = 0
                    calendar[Calendar.MILLISECOND] = 0
                }
                // Milliseconds are kept from the current time, so the end falls between
                // 23:59:59.000 and 23:59:59.999.
                FILTER_TO -> {
                    calendar[Calendar.HOUR_OF_DAY] = 23
                    calendar[Calendar.MINUTE] = 59
                    calendar[Calendar.SECOND] = 59
                }
            }
            return calendar.timeInMillis.toString()
        }
    }
}
