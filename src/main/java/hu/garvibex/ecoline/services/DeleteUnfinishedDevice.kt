/*
 * Removes device records with an empty name, treating them as unfinished registrations: for each
 * one it deletes matching picture files, the local database row and the device on the server. The
 * cleanup runs inside a LiveData observer bound to the activity, so it runs again on each later
 * emission of the device list while the activity is active.
 */
package hu.garvibex.ecoline.services

import android.app.Activity
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.garvibex.elapilibrary.models.ELAuthenticationCredentials
import com.garvibex.elapilibrary.services.ELApiService
import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.enums.AppInfoParams
import hu.garvibex.ecoline.helpers.PhoneInfo
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.models.DeviceModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * This class helps to delete the unfinished device registration from the device app.
 */
class DeleteUnfinishedDevice {

    companion object {

        /**
         * This function deleted an unfinished device from the device app and from the api database to.
         */
        fun deleteUnsavedDevice(activity: AppCompatActivity, lifecycleOwner: LifecycleOwner) {

            val application = activity.application
            val repository = DeviceRepository(application)
            repository.getAllDevice().observe(activity, object : Observer<List<DeviceModel>> {
                override fun onChanged(data: List<DeviceModel>?) {
                    if (data?.isNotEmpty() == true) {
                        for (item in data) {
                            // An empty deviceName is the only marker of an unfinished registration
                            // used here.
                            if (item.deviceName.isEmpty()) {
                                // The credentials combine the record's hardware id with this
                                // installation's app id and the phone model, identifying the
                                // device to remove on the server.
                                val authenticationCredentials = ELAuthenticationCredentials()
                                authenticationCredentials.hardwareId = item.hardwareId
                                authenticationCredentials.appId =
                                    AndroidAppIDManager.getAppID(activity)
                                authenticationCredentials.phoneModelName =
                                    PhoneInfo.getDeviceInfo(AppInfoParams.MODEL)

                                // The three deletions are started independently: files
                                // synchronously, the database row on a coroutine, and the server
                                // call asynchronously, so a server failure does not bring back the
                                // local record or files.
                                deleteBackgroundFile(item.hardwareId, activity)
                                GlobalScope.launch { repository.deleteDevice(item) }

                                ELApiService.deleteDevice(authenticationCredentials)
                                { errors ->
                                    when {
                                        errors == null -> {
                                            Log.e(" unfinished delete->", "success")
                                        }
                                        else -> {
                                            Log.e(" unfinished delete->", "success")
                                            // Only the failure branch shows anything to the user,
                                            // as a short toast.
                                            Toast.makeText(
                                                activity,
                                                "Something went wrong! We cannot delete the unfinished device!",
                                                Toast.LENGTH_SHORT
                                            ).show()

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            })
        }

        /**
         * This function deletes the background image from the app data that was originated from an unfinished device data.
         */
        private fun deleteBackgroundFile(name: String, activity: Activity) {
            // Returns without deleting anything when the activity has no application.
            activity.application ?: return
            val path = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val files = path!!.listFiles()
            if (files != null) {
                for (file in files) {
                    // Matching is by substring, so every picture file whose name contains the
                    // hardware id is removed.
                    if (file.name.contains(name)) {
                        file.delete()
                    }
                }
            }
        }

    }

}
