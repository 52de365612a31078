/*
 * Four device-description fields: manufacture, model, brand and Android version.
 */
package hu.garvibex.ecoline.enums

enum class AppInfoParams {
    MANUFACTURE, MODEL, BRAND, ANDROID_VERSION
}
