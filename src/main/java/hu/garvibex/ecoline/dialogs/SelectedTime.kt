/*
 * Combines a picked hour and minute with today's date into a timestamp, returned as epoch
 * milliseconds times 1000; seconds and milliseconds stay those of the current moment.
 */
package hu.garvibex.ecoline.dialogs

import java.util.Calendar

data class SelectedTime(
        val hour: Int = 0,
        val minute: Int = 0
) {

    companion object {

        fun createTimestamp(selectedTime: SelectedTime): Long {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            calendar.set(Calendar.HOUR_OF_DAY, selectedTime.hour)
            calendar.set(Calendar.MINUTE, selectedTime.minute)

            return calendar.timeInMillis * 1000
        }

    }

}
