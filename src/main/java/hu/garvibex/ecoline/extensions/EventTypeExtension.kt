/*
 * Maps a code string to NotificationType; only an exact, case-sensitive "A" or "R" matches, and
 * everything else becomes UNKNOWN.
 */
package hu.garvibex.ecoline.extensions

import hu.garvibex.ecoline.enums.NotificationType

fun String.toEventType(): NotificationType {
    return when(this) {
        "A" -> {
            NotificationType.ALARM
        }
        "R" -> {
            NotificationType.RESTORE
        }
        else -> {
            NotificationType.UNKNOWN
        }
    }
}
