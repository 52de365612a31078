/*
 * Decodes a barcode from a bitmap with ZXing by copying its ARGB pixels into a luminance source,
 * binarising it and returning the decoded text.
 */
package hu.garvibex.ecoline.services

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

class QRDataFromImageService {

    companion object {

        /**
         * When no code is found, MultiFormatReader.decode throws NotFoundException instead of
         * returning, so callers must handle it.
         */
        fun readDataFromImage(bMap: Bitmap?): Any {
            val intArray = IntArray(bMap!!.width * bMap.height)
            bMap.getPixels(intArray, 0, bMap.width, 0, 0, bMap.width, bMap.height)
            val source: LuminanceSource = RGBLuminanceSource(bMap.width, bMap.height, intArray)
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            val reader = MultiFormatReader()
            val result = reader.decode(bitmap)
            return result.text
        }
    }
}
