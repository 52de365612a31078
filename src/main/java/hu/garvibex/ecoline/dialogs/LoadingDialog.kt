/*
 * Creates a loading dialog with no title, a transparent window background and optional custom
 * text, and returns it unshown for the caller to show.
 */
package hu.garvibex.ecoline.dialogs

import android.app.Activity
import android.app.Dialog
import android.view.Window
import android.widget.TextView

import hu.garvibex.ecoline.R

object LoadingDialog {
    fun loadingDialog(activity: Activity, text:String = ""): Dialog {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside taps can't close it; only dismiss() does.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_loading)
        // An empty text keeps the layout's default loading text.
        if (text.isNotEmpty()) dialog.findViewById<TextView>(R.id.loadingDialogText).text = text
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }
}
