/*
 * Each task copies its arguments when built and reads WebViewManager.webFragment only when it
 * runs, so it acts on whichever fragment is open at run time, and a task that runs after the
 * fragment closed is a no-op.
 */
package com.caltato.webview.internal

import android.app.Activity

/**
 * The UI-thread tasks that WebViewManager posts; each acts on the open fragment and does nothing
 * when none is open.
 */
internal class SetSizeRunnable(private val width: Int, private val height: Int) : Runnable {
    override fun run() {
        WebViewManager.webFragment?.setSize(width, height)
    }
}

internal class SetPositionRunnable(private val x: Int, private val y: Int) : Runnable {
    override fun run() {
        WebViewManager.webFragment?.setPosition(x, y)
    }
}

internal class SetMarginsRunnable(
    private val left: Int,
    private val top: Int,
    private val right: Int,
    private val bottom: Int
) : Runnable {
    override fun run() {
        WebViewManager.webFragment?.setMargins(left, top, right, bottom)
    }
}

/**
 * The test for setOrientation with nothing open expects the activity's orientation to stay
 * unspecified, as the null check here gives.
 */
internal class SetOrientationRunnable(private val orientation: Int) : Runnable {
    override fun run() {
        WebViewManager.webFragment?.setOrientation(orientation)
    }
}

internal class EvaluateJavaScriptRunnable(private val jsString: String) : Runnable {
    override fun run() {
        WebViewManager.webFragment?.evaluateJavaScript(jsString)
    }
}

/**
 * Unlike the other tasks, this one does not check webFragment; it hands the activity to
 * WebViewFragment.close.
 */
internal class CloseRunnable(private val activity: Activity) : Runnable {
    override fun run() {
        WebViewFragment.close(activity)
    }
}
