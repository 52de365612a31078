/*
 * Callback that TimerHelper's countdown invokes once its time has run out.
 */
package com.garvibex.elapilibrary.helpers.interfaces

interface TimeoutTimerInterface {
    fun timeout()
}
