/*
 * Shows a toast for an API error. A localized string resource named after the error code is
 * preferred over the raw message.
 */
package hu.garvibex.ecoline.helpers

import android.content.Context
import android.widget.Toast
import com.garvibex.elapilibrary.models.ELError

object ErrorNameHandle {

    private fun getErrorNiceName(context: Context, error: String?): Int {
        // Slashes become underscores so the code can serve as a resource name, so "auth/expired"
        // looks up string auth_expired. getIdentifier returns 0 when no such resource exists.
        val errorName = error?.replace("/", "_")
        return context.resources.getIdentifier(errorName, "string", context.packageName)
    }

    fun getErrorName(context: Context, errorList: ArrayList<ELError>? = null, sec: Int? = null) {
        // Only the first error is used, and an empty list throws. A null list turns the code into
        // the text "null".
        val errorResId = getErrorNiceName(context, errorList?.get(0)?.code.toString())

        // az adott error id nincs, vagy nem találja a gép
        if (errorResId == 0) {
            Toast.makeText(context, errorList?.get(0)?.message, Toast.LENGTH_SHORT).show()
        } else {
            // When sec is given, a toast appears only for device_reopened, and sec fills the
            // string's format argument. Any other code shows nothing.
            if (sec != null) {
                if (errorList?.get(0)?.code.toString() == "device_reopened") {
                    Toast.makeText(context, context.getString(errorResId, sec), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, context.getString(errorResId), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
