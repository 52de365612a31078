/*
 * Holds a picked calendar date and turns it into a numeric timestamp, optionally snapped to the
 * start or end of that day for range filters.
 */
package hu.garvibex.ecoline.dialogs

import java.util.Calendar

data class SelectedDate(
        val day: Int = 0,
        val month: Int = 0,
        val year: Int = 0
) {

    companion object {

        fun createTimestamp(selectedDate: SelectedDate, whenDate: String? = null): Long {
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.DATE, selectedDate.day)
            calendar.set(Calendar.YEAR, selectedDate.year)
            // Calendar's MONTH is zero-based, so month 0 is January. Fields not set here keep the
            // values of the current moment.
            calendar.set(Calendar.MONTH, selectedDate.month)

            // With null or any other string, the time of day stays that of the current moment. The
            // result is epoch milliseconds times 1000.
            when (whenDate) {
                "FILTER_FROM" -> {
                    calendar.set(Calendar.HOUR_OF_DAY, 0)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                }
                "FILTER_TO" -> {
                    calendar.set(Calendar.HOUR_OF_DAY, 23)
                    calendar.set(Calendar.MINUTE, 59)
                    calendar.set(Calendar.SECOND, 59)
                }
            }

            return calendar.timeInMillis * 1000
        }

    }

}
