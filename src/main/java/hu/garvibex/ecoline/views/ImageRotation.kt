/*
 * Rotates an ImageView and fits its layout size to the angle. At 90 or 270 degrees the given width
 * and height replace the current ones; any other angle resets the width to match the parent and
 * requests a new layout. A null view turns every step into a no-op.
 */
package hu.garvibex.ecoline.views

import android.view.ViewGroup
import android.widget.ImageView
import hu.garvibex.ecoline.extensions.toPX

class ImageRotation {
    companion object {
        fun rotateImage(imageView: ImageView?, rotateAngel: Int, width: Int? = null, height: Int? = null, isPixel: Boolean = false) {
            imageView?.rotation = rotateAngel.toFloat()
            when (rotateAngel) {
                90, 270 -> {
                    val params = imageView?.layoutParams
                    // width and height are taken as dp unless isPixel is set.
                    if (width != null && params != null) params.width = if (!isPixel) width.toPX() else width
                    if (height != null && params != null) params.height = if (!isPixel) height.toPX() else height
                    // Assigning the params again makes the changed sizes take effect.
                    imageView?.layoutParams = params
                }

                else -> {
                    val params = imageView?.layoutParams
                    // Only the width is reset; the height keeps any value an earlier 90 or 270
                    // call set.
                    params?.width = ViewGroup.LayoutParams.MATCH_PARENT
                    imageView?.layoutParams = params
                    imageView?.requestLayout()
                }
            }
        }
    }

}
