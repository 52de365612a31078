/*
 * Describes a device type by numeric id, with a short and a full name.
 */
package hu.garvibex.ecoline.models

data class DeviceType(
    var id: Int = 0,
    var shortName:String = "",
    var fullName: String = "",
)
