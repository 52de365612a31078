package com.garvibex.elapilibrary.models

/**
 * A user of the device.
 *
 * @property name Name of the user.
 * @property password Password of the user.
 */
class ELDeviceUser(var name: String = "",
                   var password: String = "")
