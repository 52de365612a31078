package hu.garvibex.ecoline.helpers

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardHelper {

    /**
     * Hides the soft keyboard. Called from onCreateView, where view is not attached yet, so the
     * window is taken from the focused view or the activity's window when view has none.
     */
    fun hideKeyboard(activity: Activity, view: View) {
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return

        val windowToken = view.windowToken
            ?: activity.currentFocus?.windowToken
            ?: activity.window?.decorView?.windowToken
            ?: return

        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }
}
