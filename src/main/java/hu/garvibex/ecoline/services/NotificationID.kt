package hu.garvibex.ecoline.services

import java.util.concurrent.atomic.AtomicInteger

/**
 * This class helps the ability to get a unique ID for the application every time you need it.
 */
class NotificationID {

    companion object {

        private val idCounter = AtomicInteger(0)

        /**
         * This function returns the next unique ID to the caller.
         */
        fun getID(): Int {
            // Atomic increment, so concurrent callers never share an ID; the first ID is 1.
            return idCounter.incrementAndGet()
        }
    }
}
