/*
 * Routes every level method through one private println, which drops messages whose priority is
 * below logLevel and writes the rest to Logcat with a fixed prefix.
 */
package com.caltato.webview.internal

import android.util.Log

internal object Logger {
    private const val LOG_PREFIX = "[GPM][WebView][Android]"

    private const val VERBOSE = Log.VERBOSE
    private const val DEBUG = Log.DEBUG
    private const val INFO = Log.INFO
    private const val WARN = Log.WARN
    private const val ERROR = Log.ERROR
    private const val ASSERT = Log.ASSERT
    /**
     * Defaults to VERBOSE (2), so nothing is filtered; setting Log.WARN (5) drops v, d and i
     * output while w, e and wtf still print.
     */
    var logLevel = Log.VERBOSE

    fun d(tag: String, msg: String) {
        println(DEBUG, tag, msg)
    }

    fun e(tag: String, msg: String) {
        println(ERROR, tag, msg)
    }

    fun i(tag: String, msg: String) {
        println(INFO, tag, msg)
    }

    fun v(tag: String, msg: String) {
        println(VERBOSE, tag, msg)
    }

    fun w(tag: String, msg: String) {
        println(WARN, tag, msg)
    }

    fun wtf(tag: String, msg: String) {
        println(ASSERT, tag, msg)
    }

    private fun println(priority: Int, tag: String, msg: String) {
        if (priority >= logLevel) {
            // The tag appears both as the Logcat tag and inside the message text, after the
            // prefix.
            Log.println(priority, tag, "$LOG_PREFIX[$tag] $msg")
        }
    }
}
