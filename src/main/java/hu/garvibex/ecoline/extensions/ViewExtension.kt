package hu.garvibex.ecoline.extensions

import android.os.Handler
import android.view.MotionEvent
import android.view.View

/**
 * listener runs once the finger stays down for one second; lifting it earlier, or a cancelled
 * gesture, cancels the pending call.
 */
fun View.setOnVeryLongClickListener(listener: () -> Unit) {
    this.setOnTouchListener(
        object : View.OnTouchListener {
            // Set the duration to 1 second
            private val longClickDuration: Long = 1000
            private val handler: Handler = Handler()

            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN) {
                    handler.postDelayed({
                            listener()
                    }, longClickDuration)
                } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
                    handler.removeCallbacksAndMessages(null)
                }
                // Every touch event is consumed, so ordinary clicks on this view never fire.
                return true
            }
        }
    )
}
