/*
 * Returns the app's version name and one chosen build property of the device, each as a string.
 */
package hu.garvibex.ecoline.helpers

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import hu.garvibex.ecoline.enums.AppInfoParams

object PhoneInfo {
    fun getAppVersion(context: Context) : String{
        return try {
            // If the package is not found, the stack trace is logged and an empty string is
            // returned.
            context.packageManager.getPackageInfo(context.packageName,0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    fun getDeviceInfo(wichInfo:AppInfoParams) : String{
        // The when has no else branch, so it compiles only if these four cases cover every
        // AppInfoParams value.
        return when(wichInfo){
            AppInfoParams.MODEL -> Build.MODEL
            AppInfoParams.MANUFACTURE -> Build.MANUFACTURER
            AppInfoParams.BRAND -> Build.BRAND
            AppInfoParams.ANDROID_VERSION -> Build.VERSION.RELEASE
        }
    }
}
