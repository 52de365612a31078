package hu.garvibex.ecoline.managers

import android.content.Context

class DeviceErrorHandle {

    companion object {
        /**
         * Slashes become underscores to form a resource name. Returns 0 when no string resource
         * has that name, or when there is no name.
         */
        fun getErrorNiceName(context: Context, error: String?) : Int {
            val nameOnly = error?.replace("/","_") ?: return 0
            return context.resources.getIdentifier(nameOnly, "string", context.packageName)
        }
    }
}
