/*
 * Lists the error codes the library tells apart, each paired with its string form. ELError
 * defaults its code to UNKNOWN's string, and getErrors keeps codes as raw strings, so matching a
 * parsed error against these entries means comparing with value.
 */
package com.garvibex.elapilibrary.enums

enum class ELErrorCode(val value: String) {
    DEVICE_OFFLINE("deviceOffline"),
    DEVICE_TIMEOUT("deviceTimeout"),
    DEVICE_ERROR("deviceError"),
    DEVICE_PERMISSION("devicePermission"),
    DEVICE_OLD_VERSION("deviceOldVersion"),
    PUSH_EMPTY("pushEmpty"),
    SERVER_DENIDE("serverDenide"),
    NETWORK_ERROR("networkError"),
    DATA_MISSING("dataMissing"),
    VERSION_MISSING("versionMissing"),
    VERSION_MISMATCH("versionMismatch"),
    VERSION_DEPRECATED("versionDeprecated"),
    SERIALIZATION_ERROR("serializationError"),
    UNKNOWN("unknown"),
    DEVICE_WRONG_PASSWORD("deviceWrongPassword"),
    INVALID_SETTINGS_KEY("invalidSettingsKey"),
    INVALID_SETTINGS_VAL("invalidSettingsVal"),
    TOO_MANY_DEVICES("tooManyDevices"),
    UNABLE_TO_LOCATE_DEVICE("unableToLocateDevice"),
}
