/*
 * Shows a one-off dialog with a DatePicker and a confirm button, then passes the chosen day to a
 * callback as both a timestamp and a display string. The start day comes from dateInTs, but a
 * stored range bound in DateFilterServices replaces it when whenFilter names one.
 * SelectedDate.createTimestamp builds the timestamp from the picked day and the filter kind.
 */
package hu.garvibex.ecoline.dialogs

import android.app.Activity
import android.app.Dialog
import android.util.Log
import android.widget.Button

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.services.DateFilterServices

import java.util.Calendar

class DatePicker {
    companion object {
        fun showDatePicker(activity: Activity, dateInTs: Long? = null, whenFilter: String? = null, completionHandler: (Long, String) -> Unit) {
            val dialog = Dialog(activity)
            dialog.setContentView(R.layout.dialog_date_picker)

            val datePicker = dialog.findViewById<android.widget.DatePicker>(R.id.datePicker)
            val btn = dialog.findViewById<Button>(R.id.datePickerBtn)
            val cal = Calendar.getInstance()
            dateInTs?.let {
                cal.timeInMillis = it
            }
            whenFilter?.let {
                when(whenFilter) {
                    "FILTER_FROM" -> {
                        // For FILTER_FROM and FILTER_TO the stored bound wins over dateInTs and
                        // must be set, or the !! throws; any other value keeps dateInTs or the
                        // current time.
                        cal.timeInMillis = DateFilterServices.fromDateTimeStamp?.toLong()!!
                    }
                    "FILTER_TO" -> {
                        cal.timeInMillis = DateFilterServices.toDateTimeStamp?.toLong()!!
                    }
                }
            }

            datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)) { datePicker, i, i2, i3 ->

            }

            btn?.setOnClickListener {
                val selectedDate = SelectedDate(
                    datePicker.dayOfMonth,
                    datePicker.month,
                    datePicker.year
                )
                val ts = SelectedDate.createTimestamp(selectedDate, whenFilter)
                Log.e("selecteddate->", ts.toString() )
                // DatePicker months are zero-based, so March 5, 2024 shows as "2024. 3. 5".
                val date = "${datePicker.year}. ${datePicker.month+1}. ${datePicker.dayOfMonth}"
                completionHandler(ts, date)
                dialog.dismiss()
            }
            dialog.show()
        }
        fun craateFormattedMonth(num: Int) {
            val monthNumLeng = num.toString().length
        }
    }
}
