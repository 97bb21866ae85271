/*
 * Sends exceptions to the Android log under one fixed tag, at error level from logException and at
 * warning level from logWarning.
 */
package com.qualaro.robin.kotlin

import android.util.Log

/**
 * Logs caught exceptions with their stack traces; with rethrow set, the exception is thrown again
 * after it is logged.
 */
object logger {
    private const val TAG = "logger"

    fun logException(e: Exception, rethrow: Boolean) {
        Log.e(TAG, e.toString(), e)
        if (rethrow) throw e
    }

    fun logWarning(e: Exception, rethrow: Boolean) {
        Log.w(TAG, e.toString(), e)
        if (rethrow) throw e
    }
}
