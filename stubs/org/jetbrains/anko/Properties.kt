/*
 * Stands in for the view and context properties of Anko (org.jetbrains.anko), which no registry
 * serves any more. Only what this app uses: View.backgroundDrawable, ImageView.imageResource and
 * Context.windowManager.
 */
package org.jetbrains.anko

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

/** The view's background drawable. */
var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }

/**
 * Sets the image from a resource id. Write-only: the view does not keep the id, so reading it
 * throws.
 */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource has no getter")
    set(value) {
        setImageResource(value)
    }

/** The window manager of this context. */
val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
