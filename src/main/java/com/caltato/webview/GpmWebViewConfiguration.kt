/*
 * Holds the settings for one web view: display style, orientation, cookie and cache clearing,
 * navigation bar contents and color, multiple-window support, a user agent, and optional position,
 * size and margins. The primary constructor is private, so callers chain Builder setters and then
 * call build(). Each setter stores one value and returns the same Builder. build() copies every
 * current value into a new configuration. Position, size and margins each have their own has flag,
 * which is set separately from the numbers it goes with.
 */
package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * All properties are var, so a built configuration can still be changed in place. As a data class
 * it gets value-based equals, hashCode and copy. Java serialization of it needs every property
 * value, the style included, to be serializable at runtime.
 */
data class GpmWebViewConfiguration private constructor(
        var style: GpmWebViewStyle,
        var orientation: Int,
        var isClearCookie: Boolean,
        var isClearCache: Boolean,
        var isNavigationBarVisible: Boolean,
        var title: String?,
        var isBackButtonVisible: Boolean,
        var isForwardButtonVisible: Boolean,
        var navigationBarColor: Int,
        var supportMultipleWindows: Boolean,
        var userAgentString: String?,
        var hasPosition: Boolean,
        var positionX: Int,
        var positionY: Int,
        var hasSize: Boolean,
        var sizeWidth: Int,
        var sizeHeight: Int,
        var hasMargins: Boolean,
        var marginsLeft: Int,
        var marginsTop: Int,
        var marginsRight: Int,
        var marginsBottom: Int
) : Serializable {

    /**
     * Starts from the defaults below, and the last call to a setter wins. One Builder can produce
     * several configurations, because build() reads the fields without resetting them.
     */
    class Builder {
        private var style = GpmWebViewStyle.FULLSCREEN
        private var orientation = 0
        private var isClearCookie = false
        private var isClearCache = false
        private var isNavigationBarVisible = true
        private var title: String? = null
        private var isBackButtonVisible = true
        private var isForwardButtonVisible = false
        /**
         * The string is parsed each time a Builder is created, giving the packed ARGB int that
         * navigationBarColor(color) also takes.
         */
        private var navigationBarColor = Color.parseColor("#4B96E6")
        private var supportMultipleWindows = false
        private var userAgentString: String? = null
        /**
         * The coordinates are not tied to this flag: positionX(10) leaves hasPosition false until
         * hasPosition(true) is called. The same pairing holds for hasSize with the size fields and
         * hasMargins with the four margins.
         */
        private var hasPosition = false
        private var positionX = 0
        private var positionY = 0
        private var hasSize = false
        private var sizeWidth = 0
        private var sizeHeight = 0
        private var hasMargins = false
        private var marginsLeft = 0
        private var marginsTop = 0
        private var marginsRight = 0
        private var marginsBottom = 0


        fun style(style: GpmWebViewStyle): Builder {
            this.style = style
            return this
        }

        fun orientation(orientation: Int): Builder {
            this.orientation = orientation
            return this
        }

        fun isClearCookie(clearCookie: Boolean): Builder {
            isClearCookie = clearCookie
            return this
        }

        fun isClearCache(clearCache: Boolean): Builder {
            isClearCache = clearCache
            return this
        }

        fun isNavigationBarVisible(visible: Boolean): Builder {
            isNavigationBarVisible = visible
            return this
        }

        /**
         * Null is accepted and is also the default, so title(null) or userAgentString(null)
         * returns that field to its unset state.
         */
        fun title(title: String?): Builder {
            this.title = title
            return this
        }

        fun isBackButtonVisible(visible: Boolean): Builder {
            isBackButtonVisible = visible
            return this
        }

        fun isForwardButtonVisible(visible: Boolean): Builder {
            isForwardButtonVisible = visible
            return this
        }

        fun navigationBarColor(color: Int): Builder {
            navigationBarColor = color
            return this
        }

        fun supportMultipleWindows(supportMultipleWindows: Boolean): Builder {
            this.supportMultipleWindows = supportMultipleWindows
            return this
        }

        fun userAgentString(userAgentString: String?): Builder {
            this.userAgentString = userAgentString
            return this
        }

        fun hasPosition(hasPosition: Boolean): Builder {
            this.hasPosition = hasPosition
            return this
        }

        fun positionX(x: Int): Builder {
            this.positionX = x
            return this
        }

        fun positionY(y: Int): Builder {
            this.positionY = y
            return this
        }

        fun hasSize(hasSize: Boolean): Builder {
            this.hasSize = hasSize
            return this
        }

        fun sizeWidth(w: Int): Builder {
            this.sizeWidth = w
            return this
        }

        fun sizeHeight(h: Int): Builder {
            this.sizeHeight = h
            return this
        }

        fun hasMargins(hasMargins: Boolean): Builder {
            this.hasMargins = hasMargins
            return this
        }

        fun marginsLeft(left: Int): Builder {
            this.marginsLeft = left
            return this
        }

        fun marginsTop(top: Int): Builder {
            this.marginsTop = top
            return this
        }

        fun marginsRight(right: Int): Builder {
            this.marginsRight = right
            return this
        }

        fun marginsBottom(bottom: Int): Builder {
            this.marginsBottom = bottom
            return this
        }


        /**
         * Arguments are positional and must follow the constructor's declaration order. Many
         * neighbours share a type, such as the four Int margins and the run of Booleans, so a
         * swapped pair would still compile. Each call returns a new instance, so later setter
         * calls do not change configurations already built.
         */
        fun build(): GpmWebViewConfiguration {
            return GpmWebViewConfiguration(style,
                    orientation,
                    isClearCookie,
                    isClearCache,
                    isNavigationBarVisible,
                    title,
                    isBackButtonVisible,
                    isForwardButtonVisible,
                    navigationBarColor,
                    supportMultipleWindows,
                    userAgentString,
                    hasPosition,
                    positionX,
                    positionY,
                    hasSize,
                    sizeWidth,
                    sizeHeight,
                    hasMargins,
                    marginsLeft,
                    marginsTop,
                    marginsRight,
                    marginsBottom)
        }
    }
}
