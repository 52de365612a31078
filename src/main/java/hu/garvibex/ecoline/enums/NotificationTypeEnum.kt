/*
 * Notification categories, each holding the string key that toNotificationType maps back to it.
 */
package hu.garvibex.ecoline.enums

enum class NotificationTypeEnum(val value: String) {
    ZINT("zint"), CIDT("cidt"), SMSF("smsf"), UCM("ucm"), STATES_CHANGES("statesChanges"), UNKNOWN("");
}
