/*
 * Holds a device's stored id, hardware id, password, user and device name plus mutable runtime
 * state; the generated toString and copy still include every property.
 */
package hu.garvibex.ecoline.models

data class DeviceModel(
    var id: Int =0,
    var hardwareId: String = "",
    var rawPassword: String ="",
    var userName: String = "",
    var deviceName: String = "",
    var deviceImageRotationAngel: Int? = null,
    var isPending: Boolean = false,
    var isArmed: Boolean? = null,
    var lastStartedTimeStamp: Long? = null,
) {
    // Identity covers only the stored credentials and name, not the runtime state fields
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so an instance of a subclass never equals a DeviceModel.
        if (javaClass != other?.javaClass) return false

        other as DeviceModel

        if (id != other.id) return false
        if (hardwareId != other.hardwareId) return false
        if (rawPassword != other.rawPassword) return false
        if (userName != other.userName) return false
        if (deviceName != other.deviceName) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes exactly the five fields that equals compares, so equal models share a hash code
        // even when their runtime state differs.
        var result = id
        result = 31 * result + hardwareId.hashCode()
        result = 31 * result + rawPassword.hashCode()
        result = 31 * result + userName.hashCode()
        result = 31 * result + deviceName.hashCode()
        return result
    }
}
