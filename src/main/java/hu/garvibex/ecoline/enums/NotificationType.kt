/*
 * Event kinds, each with a one-letter code; UNKNOWN carries an empty string.
 */
package hu.garvibex.ecoline.enums

enum class NotificationType(val value: String) {
    ALARM("A"), RESTORE("R"), UNKNOWN("");
}
