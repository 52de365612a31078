package hu.garvibex.ecoline.extensions

import android.content.res.Resources

/**
 * dp to pixels with the screen density, rounded to the nearest pixel.
 */
fun Int.toPX(): Int {
    return Math.round(this * Resources.getSystem().displayMetrics.density)
}

/**
 * Pixels to dp with the screen density. A Float, as TextView.textSize takes it.
 */
fun Int.toDP(): Float {
    return this / Resources.getSystem().displayMetrics.density
}
