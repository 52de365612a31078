/*
 * Builds the plain-text bug report body and the date and time strings the bug report screen shows.
 * The device list comes from DeviceRepository as LiveData. createMessage combines the caller's
 * date string, reason and device list with the phone model, API level, app ID, notification
 * setting and the grant status of a fixed list of three permissions. getShortDate and formatDate
 * produce the "yyyy. MM. dd" and "HH:mm" strings.
 */
package hu.garvibex.ecoline.ui.bugReport

import android.annotation.SuppressLint
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.text.format.DateFormat
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.enums.AppInfoParams
import hu.garvibex.ecoline.helpers.PhoneInfo
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.models.DeviceModel

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class BugReportViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The repository is built from the application, so it does not hold an activity context.
     */
    private val deviceRepository: DeviceRepository = DeviceRepository(application)

    internal fun getAllDevice( ): LiveData<List<DeviceModel>> {
        return deviceRepository.getAllDevice()
    }

    /**
     * These patterns are used only by getShortDate; formatDate hardcodes the same date pattern
     * separately.
     */
    private var dateFormat: String = "yyyy. MM. dd"
    private var timeFormat: String = "HH:mm"

    @SuppressLint("DefaultLocale")
    internal fun createMessage(
        formattedDate: String,
        reason: String,
        deviceIds: ArrayList<DeviceModel>
    ): String {
        val APPID = AndroidAppIDManager.getAppID(getApplication())
        val deviceIdList: MutableList<String> = mutableListOf()
        // Devices are numbered from 1, so index 0 becomes DEVICE1. Each device is followed by
        // indented HWID and USERNAME lines.
        for ((index, value) in deviceIds.withIndex()) {
            val deviceWithId = "DEVICE${index + 1}:${System.lineSeparator()}" +
                    "       HWID: ${value.hardwareId} ${System.lineSeparator()}" +
                    "       USERNAME:${value.userName}"
            deviceIdList.add(deviceWithId)
        }
        val deviceInfo = PhoneInfo.getDeviceInfo(AppInfoParams.MODEL)
        // Sections are separated by System.lineSeparator(). The permission lists are joined one
        // per line after an indent, and an empty list leaves just the indent.
        val text: String =
            "Date and time: $formattedDate${System.lineSeparator()}" +
                    "${"Error description: ".uppercase(Locale.getDefault())}$reason${System.lineSeparator()}" +
                    "--- DEBUG INFORMATION ---${System.lineSeparator()}" +
                    "MOBILE PHONE MODEL: $deviceInfo${System.lineSeparator()}" +
                    "OS: Android${System.lineSeparator()}" +
                    "ANDROID API LEVEL: ${Build.VERSION.SDK_INT}${System.lineSeparator()}" +
                    "APPID: $APPID${System.lineSeparator()}" +
                    "NOTIFICATION: ${getNotificationStatus()}${System.lineSeparator()}" +
                    "APP PERMISSIONS: ${System.lineSeparator()}        ${getGrantedPermissionList().joinToString(
                        System.lineSeparator())}${System.lineSeparator()}" +
                    "DENIED PERMISSIONS:  ${System.lineSeparator()}       ${getDeniedPermissionList().joinToString(
                        System.lineSeparator())}${System.lineSeparator()}" +
                    "DEVICES: ${deviceIds.size}${System.lineSeparator()}" +
                    deviceIdList.joinToString(System.lineSeparator()) +
                System.lineSeparator()

        // The full report, hardware IDs and user names included, is written to logcat at error
        // level.
        Log.e("resuét text->", text)
        return text
    }
    /**
     * The order of this array sets the order of names in both permission lists.
     */
    private val permissionsList = arrayOf(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.CAMERA
    )
   /**
    * Reports whether notifications are enabled for the whole app, not for any single channel.
    */
   private fun getNotificationStatus():Boolean{
        return NotificationManagerCompat.from(getApplication()).areNotificationsEnabled()
    }
    private fun getGrantedPermissionList():ArrayList<String>{
        val result :ArrayList<String> = ArrayList<String>()
        for(permission in permissionsList){
          if( ContextCompat.checkSelfPermission(
                getApplication(),
                permission
            ) == PackageManager.PERMISSION_GRANTED){
              // Keeps the third dot-separated segment, so "android.permission.CAMERA" becomes
              // "CAMERA".
              result.add(permission.split(".")[2])
            }
        }
        return  result
    }


    /**
     * Each entry lands in the granted list or this list, because checkSelfPermission returns one
     * of those two codes.
     */
    private fun getDeniedPermissionList():ArrayList<String>{
        val result :ArrayList<String> = ArrayList<String>()
        for(permission in permissionsList){
            if( ContextCompat.checkSelfPermission(
                    getApplication(),
                    permission
                ) == PackageManager.PERMISSION_DENIED){
                result.add(permission.split(".")[2])
            }
        }
        return  result
    }
    /**
     * Input and output share one pattern, so the string is normalized rather than converted: a
     * month parsed from "3" prints as "03". Text that does not match makes parse throw
     * ParseException.
     */
    fun formatDate(dateAsString: String): String {
        val input = SimpleDateFormat("yyyy. MM. dd",  Locale.getDefault())
        val output = SimpleDateFormat("yyyy. MM. dd",  Locale.getDefault())
        val date = input.parse(dateAsString)
        return output.format(date)
    }

    /**
     * A null timestamp yields an empty string. "date" selects dateFormat and any other type
     * selects timeFormat, rendered in the default time zone.
     */
    fun getShortDate(ts: Long?, type: String): String {
        if (ts == null) return ""
        val c = Calendar.getInstance( Locale.getDefault())
        c.timeInMillis = ts
        return DateFormat.format(if (type == "date") dateFormat else timeFormat, c).toString()
    }
}
