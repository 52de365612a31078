/*
 * Holds the same ZXing bitmap-to-text decoding sequence as the QR service, as a member function
 * whose decoded text is not returned.
 */
package hu.garvibex.ecoline.services

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

class tmp {
    fun asd() {

        var bMap : Bitmap? = null
        val  intArray = IntArray(bMap!!.width * bMap.height)
        bMap.getPixels(intArray, 0, bMap.width, 0, 0, bMap.width, bMap.height)

        val source = RGBLuminanceSource(bMap.width, bMap.height, intArray)
        val bitmap = BinaryBitmap(HybridBinarizer(source))

        val reader = MultiFormatReader()
        val result = reader.decode(bitmap)

        // The text is read and then discarded; asd returns Unit.
        result.text


    }
}
