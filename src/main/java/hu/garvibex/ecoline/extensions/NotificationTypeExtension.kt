package hu.garvibex.ecoline.extensions

import hu.garvibex.ecoline.enums.NotificationTypeEnum

/**
 * Only the five keys listed below are recognised, case-sensitively; anything else yields UNKNOWN.
 */
fun String.toNotificationType(): NotificationTypeEnum {
    return when(this) {
        "ucm" -> {
            NotificationTypeEnum.UCM
        }
        "cidt" -> {
            NotificationTypeEnum.CIDT
        }
        "smsf" -> {
            NotificationTypeEnum.SMSF
        }
        "zint" -> {
            NotificationTypeEnum.ZINT
        }
        "statesChanges" -> {
            NotificationTypeEnum.STATES_CHANGES
        }
        else -> {
            NotificationTypeEnum.UNKNOWN
        }
    }
}
