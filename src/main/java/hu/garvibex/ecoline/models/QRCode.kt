/*
 * Splits a comma-separated QR string into three text parts.
 */
package hu.garvibex.ecoline.models

class QRCode(var part1: String = "", var part2: String = "", var part3: String = "") {
    companion object {

        fun createQRCodeData(data: String?): QRCode? {
            if (data == null) {
                return null
            }

            val components = data.split(",")
            val result = QRCode()

            // Any count other than three returns a QRCode with all parts empty, not null; only
            // null input returns null.
            if (components.size == 3) {
                result.part1 = components[0]
                result.part2 = components[1]
                result.part3 = components[2]
            }
            return result
        }
    }
}
