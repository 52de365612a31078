/*
 * Builds a themed yes/no confirmation for deleting a named device without showing it; the caller
 * supplies the yes action and must call show(), while no only dismisses.
 */
package hu.garvibex.ecoline.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

import hu.garvibex.ecoline.R

object DeleteDialog {

    fun deleteDeviceDialog(devName: String, activity: Activity, positiveListener: DialogInterface.OnClickListener) : AlertDialog.Builder {
        return AlertDialog.Builder(activity, R.style.MyDialogTheme)
            .setTitle("Are you sure to want to delete $devName?")
            .setPositiveButton("yes", positiveListener)
            .setNegativeButton("no"){di: DialogInterface, i: Int -> di.dismiss()}
    }
}
