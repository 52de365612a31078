/*
 * Stands in for QRGEncoder of the QR code generator library androidmads.library.qrgenearator,
 * which no registry serves. Only what this app calls: the constructor and encodeAsBitmap(), for
 * text content, drawn with zxing core's QRCodeWriter.
 */
package androidmads.library.qrgenearator

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Encodes data as a square QR code of dimension x dimension pixels, black on white with the
 * standard quiet zone.
 *
 * @param data The text to encode.
 * @param bundle Extra data of the contact/location types; not used for text.
 * @param type The content type; this app only encodes text ("TEXT_TYPE"), so data is encoded as
 * it is whatever the type.
 * @param dimension Width and height of the bitmap in pixels.
 */
class QRGEncoder(
    private val data: String?,
    private val bundle: Bundle?,
    private val type: String?,
    private val dimension: Int
) {

    /**
     * @throws WriterException when the text is empty or does not fit in a QR code.
     */
    @Throws(WriterException::class)
    fun encodeAsBitmap(): Bitmap {
        val contents = data
        if (contents.isNullOrEmpty()) {
            throw WriterException("Nothing to encode")
        }

        val hints = HashMap<EncodeHintType, Any>()
        // Non-ASCII text needs the character set in the code itself.
        if (contents.any { it.code > 0x7F }) {
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
        }

        val matrix = QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension, hints)
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }
}
