/*
 * Returns the default display's width or height in pixels, chosen by an integer selector.
 */
package hu.garvibex.ecoline.views

import android.content.Context
import org.jetbrains.anko.windowManager

/**
 * Silences warnings for the deprecated Display width and height getters.
 */
@Suppress("DEPRECATION")
class DisplaySizes {
    companion object {
        const val SCREEN_WIDTH = 0
        const val SCREEN_HEIGHT = 1

        fun getDisplaySize(context: Context, wichParam: Int): Int {
            return when (wichParam) {
                SCREEN_WIDTH -> context.windowManager.defaultDisplay.width
                SCREEN_HEIGHT -> context.windowManager.defaultDisplay.height
                else -> 0
            }
        }

    }
}
