/*
 * Shows the layout's time picker in a dialog. When its button is pressed, it passes the chosen
 * time to the completion handler as a zero-padded 24-hour string and then dismisses the dialog.
 */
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

                // The hour and minute getters exist only from API 23; older versions use the
                // deprecated currentHour and currentMinute, which give the same values.
                if (Build.VERSION.SDK_INT >= 23) {
                    // "HH:mm", as the bug report presets it: 9:05 arrives as "09:05".
                    completionHandler(String.format("%02d:%02d", timePicker.hour, timePicker.minute))
                } else {
                    completionHandler(String.format("%02d:%02d", timePicker.currentHour, timePicker.currentMinute))
                }

                dialog.dismiss()
            }

            dialog.show()
        }
    }
}
