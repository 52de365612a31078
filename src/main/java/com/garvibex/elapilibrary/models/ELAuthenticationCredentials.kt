package com.garvibex.elapilibrary.models

/**
 * Credentials used to authenticate against the device.
 *
 * @property hardwareId ID of the device.
 * @property appId A locally generated id for the registration.
 * @property phoneModelName Name of the phone model.
 */
class ELAuthenticationCredentials(var hardwareId: String = "",
                                  var appId: String = "",
                                  var phoneModelName: String? = "")
