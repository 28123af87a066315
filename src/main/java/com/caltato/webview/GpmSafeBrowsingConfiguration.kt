/*
 * Holds a navigation bar color for safe browsing. Instances come only from Builder and are
 * Serializable.
 */
package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

data class GpmSafeBrowsingConfiguration private constructor(var navigationBarColor: Int) : Serializable {
    class Builder() {
        /**
         * Default used if navigationBarColor is never called; parseColor turns the hex text into
         * an int.
         */
        private var navigationBarColor: Int = Color.parseColor("#4B96E6")

        fun build() = GpmSafeBrowsingConfiguration(
            navigationBarColor = navigationBarColor
        )

        fun navigationBarColor(navigationBarColor: Int) = apply { this.navigationBarColor = navigationBarColor }
    }
}
