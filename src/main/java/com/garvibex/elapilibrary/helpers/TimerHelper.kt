/*
 * Builds a one-shot Android countdown that calls the listener's timeout() when the given
 * milliseconds run out. Ticks arrive each second but do nothing.
 */
package com.garvibex.elapilibrary.helpers

import android.os.CountDownTimer

import com.garvibex.elapilibrary.helpers.interfaces.TimeoutTimerInterface

class TimerHelper {
    companion object {
        private const val COUNT_DOWN_INTERVAL = 1000L

        fun timerForTimeout(
            timeOut: Int = 0,
            finishListener: TimeoutTimerInterface? = null
        ): CountDownTimer {
            // The caller must call start() on the returned timer. A timeOut of 0 finishes right
            // after starting.
            return object: CountDownTimer(timeOut.toLong(), COUNT_DOWN_INTERVAL) {
                override fun onFinish() {
                    finishListener?.timeout()
                }

                override fun onTick(millisUntilFinished: Long) {

                }
            }
        }
    }
}
