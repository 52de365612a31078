/*
 * Two lock methods for the app: a text password or biometrics.
 */
package hu.garvibex.ecoline.enums

enum class LockType {
    TEXT_PASSWORD, BIOMETRIC
}
