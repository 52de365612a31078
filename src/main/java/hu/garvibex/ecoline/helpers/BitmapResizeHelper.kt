/*
 * Bitmap utilities: decoding a bitmap from a content URI, shrinking it by an integer factor, and
 * rotating it.
 */
package hu.garvibex.ecoline.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import java.io.FileDescriptor
import java.io.IOException

object BitmapResizeHelper {

    /**
     * Both sides are divided by scale using integer division, so 1000x750 at scale 3 gives
     * 333x250. A scale of 0 throws ArithmeticException, and filtering is off.
     */
    fun resize(bitmap: Bitmap, scale: Int): Bitmap {
        val width = bitmap.width //original width
        val height = bitmap.height //original height
        return Bitmap.createScaledBitmap(bitmap, width / scale, height / scale, false)
    }

    /**
     * Opens the URI read-only and decodes the whole image. An IOException is logged and yields
     * null, but any other exception propagates to the caller.
     */
    fun uriToBitmap(context: Context, selectedFileUri: Uri): Bitmap? {
        try {
            val parcelFileDescriptor = context.contentResolver.openFileDescriptor(selectedFileUri, "r")
            val fileDescriptor: FileDescriptor = parcelFileDescriptor!!.fileDescriptor
            val image = BitmapFactory.decodeFileDescriptor(fileDescriptor)
            parcelFileDescriptor.close()
            return image
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    fun rotateBitmap(bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        // The rotation is always 30 degrees. createBitmap sizes the result to the rotated bounding
        // box, and the true flag enables filtering.
        matrix.postRotate(30F)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun asdsa() {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        val imageHeight = options.outHeight
        val imageWidth = options.outWidth
        val imageType = options.outMimeType
    }
}
