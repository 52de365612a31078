/*
 * Renders a string as a QR code bitmap using QRGEncoder.
 */
package hu.garvibex.ecoline.helpers

import android.graphics.Bitmap
import android.util.Log
import androidmads.library.qrgenearator.QRGEncoder

object CreateQRCodeHelper {

    fun createQRCode(data: String): Bitmap? {
        // 350 is passed as the encoder's dimension argument. Any exception during encoding is
        // logged under this object's class name, and the method returns null.
        val qrgEncoder = QRGEncoder(
            data, null,
            "TEXT_TYPE",
            350
        )

        try {
            // Getting QR-Code as Bitmap
            return qrgEncoder.encodeAsBitmap()
        } catch (error: Exception) {
            Log.e(this::class.java.simpleName, error.message)
        }
        return null
    }
}
