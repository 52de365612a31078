/*
 * Shows a title-less password prompt and hands the entered text to a listener supplied by the
 * caller; the dialog itself neither checks the text nor closes when confirmed.
 */
package hu.garvibex.ecoline.dialogs

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import hu.garvibex.ecoline.R

class PasswordDialog {

    companion object {

        interface OnPasswordDialogCheck {
            fun onPasswordDialog(text: String, dialog: Dialog? = null, view: View? = null)
        }

        /**
         * Not cancelable by default, so pressing back or tapping outside leaves it open until the
         * listener dismisses it.
         */
        fun passwordDialog(activity: Activity, listener: OnPasswordDialogCheck, isCancelable: Boolean = false) {
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(isCancelable)
            dialog.setContentView(R.layout.dialog_password)

            val passwordText = dialog.findViewById<TextInputEditText>(R.id.password)
            val confirm = dialog.findViewById<Button>(R.id.passwordDialogButton)
            // The listener gets the dialog and the input field as well as the text, so it can
            // dismiss the dialog or work with the field itself.
            confirm.setOnClickListener {
                listener.onPasswordDialog(
                        text = passwordText.text.toString(),
                        dialog = dialog,
                        view = passwordText)
            }

            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)

            dialog.show()
        }

    }

}
