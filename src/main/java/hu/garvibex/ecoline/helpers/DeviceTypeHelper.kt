/*
 * Turns CSV text lines into DeviceType records, one per input line, in input order.
 */
package hu.garvibex.ecoline.helpers

import hu.garvibex.ecoline.models.DeviceType

class DeviceTypeHelper {
    companion object {
        internal fun getDeviceTypeFromFile(data: ArrayList<String>): ArrayList<DeviceType> {
            val deviceType: ArrayList<DeviceType> = ArrayList()

            for (line in data) {
                // Only the first two comma-separated fields are used, so "A,B,C" gives manufacture
                // A and model B. A line with no comma throws IndexOutOfBoundsException. Every
                // record gets 0 as its first argument.
                val manufactureAndModel: List<String> = line.split(",")
                val manufacture = manufactureAndModel[0]
                val model = manufactureAndModel[1]

                deviceType.add(
                    DeviceType(
                        0,
                        manufacture,
                        model
                    )
                )

            }
            return deviceType
        }
    }
}
