package hu.garvibex.ecoline.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.widget.Button
import hu.garvibex.ecoline.R
import java.util.Calendar

class TimePicker {

    companion object {

        fun createTimePcker(activity: Activity, completionHandler: (value: String) -> Unit) {
            val dialog = Dialog(activity)
            dialog.setContentView(R.layout.dialog_time_picker)
            val timePicker = dialog.findViewById<android.widget.TimePicker>(R.id.timePicker)
            val timePickerBtn = dialog.findViewById<Button?>(R.id.timePickerBtn)

            val calendar = Calendar.getInstance()

            timePickerBtn?.setOnClickListener {

                // hour and minute exist from API 23. Older versions use currentHour and
                // currentMinute.
                if (Build.VERSION.SDK_INT >= 23) {
                    // The hour runs 0-23 and minutes are not zero-padded, with a space after the
                    // colon: 9:05 arrives as "9: 5".
                    completionHandler("${timePicker.hour}" + ": ${timePicker.minute}")
                } else {
                    completionHandler("${timePicker.currentHour}" + ": ${timePicker.currentMinute}")
                }

                dialog.dismiss()
            }

            dialog.show()
        }
    }
}
